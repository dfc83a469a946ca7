/*
 * Shows a full-screen, non-cancelable dialog that lists restaurants and reports the user's choices
 * to a listener picked at attach time. createInstance stores the list in the fragment arguments,
 * and onCreateDialog reads it back into the adapter; without that step the list is empty. Tapping
 * a row reports that restaurant and leaves the dialog open. Confirm reports, then dismisses, and
 * Cancel only dismisses. The listener is cleared on detach, so no callbacks reach a host that has
 * gone.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.utils.RecyclerViewSeparatorDecoration

class RestaurantSelectionDialog : DialogFragment() {

    interface OnSelectListener {
        fun onClickConfirm()
        fun onClickRestaurant(restaurant: Restaurant)
    }

    /**
     * Stays null when neither the parent fragment nor the host implements OnSelectListener, and
     * then every tap is ignored.
     */
    private var listener: OnSelectListener? = null
    /**
     * Set in onCreateDialog; the adapter's onClick reads it, which works because rows exist only
     * after the dialog is built.
     */
    private lateinit var recyclerView: RecyclerView
    private val adapter = RecyclerViewAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment, if any, takes precedence over the host context as listener
        listener = (parentFragment ?: context) as? OnSelectListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        dialog.setContentView(R.layout.dialog_restaurant_selection)

        // Back presses and outside taps do not close the dialog, so only the two buttons end it.
        isCancelable = false
        recyclerView = dialog.findViewById(R.id.recyclerView)
        recyclerView.addItemDecoration(RecyclerViewSeparatorDecoration(requireContext()))
        // A missing or differently typed argument falls back to an empty list, so no rows are
        // shown.
        adapter.restaurants = arguments?.getSerializable(ARG_RESTAURANTS) as? ArrayList<Restaurant>
            ?: emptyList()
        recyclerView.adapter = adapter

        dialog.findViewById<View>(R.id.confirmButton).setOnClickListener {
            listener?.onClickConfirm()
            dismiss()
        }
        dialog.findViewById<View>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        return dialog
    }

    private class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.textView)
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
        var restaurants = listOf<Restaurant>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_simple_text_list, parent, false)
            // A single adapter instance handles clicks for every row.
            view.setOnClickListener(this)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
            val viewHolder = holder as ViewHolder
            val restaurant = restaurants[position]
            viewHolder.textView.text = restaurant.name
        }

        override fun getItemCount(): Int = restaurants.size

        override fun onClick(v: View) {
            // Maps the tapped row view back to its index in restaurants.
            val position = recyclerView.getChildAdapterPosition(v)
            listener?.onClickRestaurant(restaurant = restaurants[position])
        }
    }

    companion object {
        private const val ARG_RESTAURANTS = "restaurants"

        fun createInstance(
            restaurants: List<Restaurant>
        ): RestaurantSelectionDialog {
            val dialog = RestaurantSelectionDialog()
            dialog.arguments = Bundle().apply {
                // Copied into an ArrayList so it can go in the bundle as Serializable, matching
                // the cast in onCreateDialog.
                putSerializable(ARG_RESTAURANTS, ArrayList(restaurants))
            }
            return dialog
        }
    }
}
