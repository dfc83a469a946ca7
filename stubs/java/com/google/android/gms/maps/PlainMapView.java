// Stand-in for the Google Maps SDK (not part of its API): the plain view of a GoogleMap. No
// tiles: a flat background with a graticule, the markers (their icon bitmaps, or a coloured pin
// for default markers), the info window of the selected marker, and the camera as text.
// Taps and drags are handed to the GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class PlainMapView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF infoRect = new RectF();
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setClickable(true);
        setContentDescription("map");
    }

    boolean infoWindowContains(float x, float y) {
        return !infoRect.isEmpty() && infoRect.contains(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.rgb(232, 236, 226));
        Projection p = map.getProjection();

        // graticule: one line per 10^k degrees, k chosen from the zoom
        CameraPosition camera = map.getCameraPosition();
        double step = Math.pow(10, Math.floor(Math.log10(360.0 / Math.pow(2, camera.zoom))));
        paint.setColor(Color.rgb(210, 214, 204));
        paint.setStrokeWidth(1);
        LatLng nw = p.fromScreenLocation(new Point(0, 0));
        LatLng se = p.fromScreenLocation(new Point(getWidth(), getHeight()));
        if (step > 0 && (Math.abs(nw.longitude - se.longitude) / step) < 200) {
            for (double lng = Math.floor(nw.longitude / step) * step; lng <= se.longitude; lng += step) {
                Point pt = p.toScreenLocation(new LatLng(camera.target.latitude, lng));
                canvas.drawLine(pt.x, 0, pt.x, getHeight(), paint);
            }
            for (double lat = Math.floor(se.latitude / step) * step; lat <= nw.latitude; lat += step) {
                Point pt = p.toScreenLocation(new LatLng(lat, camera.target.longitude));
                canvas.drawLine(0, pt.y, getWidth(), pt.y, paint);
            }
        }

        // Markers are drawn in list order and zIndex is never read, unlike the SDK, which draws a
        // marker with a higher zIndex above one with a lower zIndex.
        for (Marker m : map.getMarkers()) {
            if (!m.isVisible()) continue;
            Point pt = p.toScreenLocation(m.getPosition());
            BitmapDescriptor icon = m.getIcon();
            Bitmap bmp = icon != null ? icon.getBitmap(getContext()) : null;
            paint.setAlpha(Math.round(255 * m.getAlpha()));
            if (bmp != null) {
                canvas.drawBitmap(bmp, pt.x - bmp.getWidth() * m.getAnchorU(), pt.y - bmp.getHeight() * m.getAnchorV(), paint);
            } else {
                float hue = icon != null ? icon.getHue() : 0f;
                paint.setColor(Color.HSVToColor(Math.round(255 * m.getAlpha()), new float[]{hue, 0.85f, 0.9f}));
                canvas.drawCircle(pt.x, pt.y - 12 * d, 8 * d, paint);
                canvas.drawLine(pt.x, pt.y - 12 * d, pt.x, pt.y, paint);
            }
        }
        paint.setAlpha(255);

        infoRect.setEmpty();
        Marker selected = map.getInfoWindowMarker();
        if (selected != null) {
            drawInfoWindow(canvas, p, selected, d);
        }

        paint.setColor(Color.DKGRAY);
        paint.setTextSize(11 * d);
        canvas.drawText(String.format(java.util.Locale.US, "%.5f, %.5f  z%.1f",
                camera.target.latitude, camera.target.longitude, camera.zoom), 6 * d, getHeight() - 6 * d, paint);
    }

    private void drawInfoWindow(Canvas canvas, Projection p, Marker m, float d) {
        Point pt = p.toScreenLocation(m.getPosition());
        View content = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            content = adapter.getInfoWindow(m);
            if (content == null) content = adapter.getInfoContents(m);
        }
        if (content != null) {
            int maxW = Math.max(1, getWidth());
            content.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            float left = pt.x - content.getMeasuredWidth() / 2f;
            // The window sits a fixed 40dp above the marker's position whatever its icon size,
            // unlike the SDK, which places it at the marker's info window anchor on the icon.
            float top = pt.y - 40 * d - content.getMeasuredHeight();
            infoRect.set(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
            paint.setColor(Color.WHITE);
            canvas.drawRect(infoRect, paint);
            canvas.save();
            canvas.translate(left, top);
            content.draw(canvas);
            canvas.restore();
        } else if (m.getTitle() != null) {
            paint.setTextSize(14 * d);
            String text = m.getSnippet() != null ? m.getTitle() + " / " + m.getSnippet() : m.getTitle();
            float w = paint.measureText(text) + 16 * d;
            float h = 28 * d;
            infoRect.set(pt.x - w / 2f, pt.y - 40 * d - h, pt.x + w / 2f, pt.y - 40 * d);
            paint.setColor(Color.WHITE);
            canvas.drawRect(infoRect, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, infoRect.left + 8 * d, infoRect.bottom - 9 * d, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float slop = 8 * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)) {
                    dragging = true;
                }
                if (dragging) {
                    map.onDrag(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
