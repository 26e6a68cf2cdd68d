/*
 * Lists stations for a list view, each station being a map read by the keys StationName and
 * StationLogo. getView inflates the row layout chosen through setContentView and fills in the name
 * and a logo loaded through Fresco. It also tags the row with its position. The adapter is itself
 * the row click listener and passes that tagged position to the StationSelectedListener.
 * setContentView must run before the first getView, since resourceId is zero until then.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class TopSheetAdapter extends BaseAdapter implements OnClickListener {

    ArrayList<Map<String, Object>> stations;
    LayoutInflater inflater;
    /**
     * Row layout resource, set only through setContentView.
     */
    int resourceId;
    StationSelectedListener listener;
    Context context;

    public TopSheetAdapter(Context context, ArrayList<Map<String, Object>> stations, StationSelectedListener listener) {
        super();
        this.stations = stations;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their layout and only have their content, divider and tag rewritten
        // below.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.station_menu_item)).setText((String) stations.get(position).get("StationName"));
        // Right-to-left locales align the station name to the end.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            ((TextView) convertView.findViewById(R.id.station_menu_item)).setGravity(Gravity.END);
        } else {
            ((TextView) convertView.findViewById(R.id.station_menu_item)).setGravity(Gravity.START);
        }

        SimpleDraweeView aView = convertView.findViewById(R.id.station_image_item);
        View divider = convertView.findViewById(R.id.stationChooserDivider);

        boolean showHebrewDivider = AppConfigDataStore.getInstance().getAppletID().equals("GALATZ");

        // The divider shows only on the second row, and only when the applet ID equals the fixed
        // string above; every other row hides it, so a recycled row never keeps a stale divider.
        divider.setVisibility((position == 1 && showHebrewDivider) ? View.VISIBLE : View.GONE);


        // The logo is requested resized to 39 by 39 pixels, read from the station's StationLogo
        // entry.
        ImageRequest uri = ImageRequestBuilder.newBuilderWithSource(Uri.parse((String) stations.get(position).get("StationLogo")))
                .setResizeOptions(new ResizeOptions(39 , 39 ))
                .build();
        // Passing the view's current controller lets Fresco reuse it when the row is recycled.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(aView.getController())
                .setImageRequest(uri)
                .build();
        aView.setController(controller);

        // The position stored as the tag is what onClick casts back to int and hands to the
        // listener.
        convertView.setTag(position);
        convertView.setOnClickListener(this);
        return convertView;
    }

    public void setContentView(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when no listener was given.
        if (listener != null) {
            listener.onStationSelected((int) v.getTag());
        }
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return stations.get(position);
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives the clicked station's index in the stations list.
     */
    public interface StationSelectedListener {
        void onStationSelected(int stationNumber);
    }
}
