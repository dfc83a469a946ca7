/*
 * Renders one restaurant as a Material list row. Tapping the row calls onSelect, and the trailing
 * detail button starts RestaurantActivity with the restaurant and the disableEditing flag as
 * intent extras. The address line is drawn only when showsAddress is true and the restaurant
 * yields an address from the current resources.
 */
package jp.belletro.ramendays.restaurant.registration

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.material.IconButton
import androidx.compose.material.ListItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.restaurant.RestaurantActivity

@Composable
fun RestaurantSearchListItem(
    restaurant: Restaurant,
    showsAddress: Boolean = true,
    disableEditing: Boolean = false,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read once during composition and reused for both the address resources and
    // launching the activity from the click handler.
    val context = LocalContext.current
    ListItem(
        text = { Text(restaurant.name) },
        secondaryText = if (showsAddress) {
            {
                // A null address still passes a slot that draws nothing, whereas a false
                // showsAddress passes null so ListItem lays out as a single-line row.
                restaurant.getAddress(context.resources)?.let { address ->
                    Text(address)
                }
            }
        } else null,
        modifier = modifier.clickable(onClick = onSelect),
        trailing = {
            IconButton(
                onClick = {
                    Intent(context, RestaurantActivity::class.java).apply {
                        // These extra keys must match the ones RestaurantActivity reads.
                        putExtra("restaurant", restaurant)
                        putExtra("disableEditing", disableEditing)
                    }.also(context::startActivity)
                },
            ) {
                // The label comes from string resources, so the detail button text follows the
                // device locale.
                Text(stringResource(R.string.restaurant_detail))
            }
        }
    )
}
