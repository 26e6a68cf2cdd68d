/*
 * Fills a browse screen with three kinds of rows, chosen by each model's class: station rows for
 * ListStationModel, page rows for PageModel, and list rows for every other model.
 * onCreateViewHolder inflates a layout and wraps it in the matching holder. Each holder's onBind
 * first runs BrowseViewHolder.onBind, which looks up the views and tags the row with its model,
 * and then fills the row for its own kind. Page rows and list rows either embed a horizontal
 * ExpandedStationAdapter list or show a child count. List rows get their children from a JSON
 * string cached in PreferenceSettings, or else from a GenericListRequest. Taps go to the optional
 * OnClickListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseListAdapterV2 extends RecyclerViewAdapterBase implements GenericListAdapter.GenericListListener {

    public interface OnClickListener {
        void onStationClickListener(Model stationData);
        void onAllClickListener(View view);
    }

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; station
     * rows use 0.
     */
    private final static int PAGE_MODEL_TYPE = 1;
    private final static int LIST_STATION_MODEL_TYPE = 0;
    private final static int OTHER_MODEL_TYPE = 2;
    /**
     * Read in onCreateItemView, so it must be set before rows are created; it only affects page
     * and list rows.
     */
    private boolean isCardItem;
    /**
     * Embedded station lists appear only when this flag is true and the expanded-browse preference
     * is on.
     */
    private boolean canBeUsedExpanded;

    /**
     * Held by reference exactly as passed in; the adapter never copies or changes it.
     */
    private List<Model> browsedModels;
    OnClickListener browseListener;

    private LayoutInflater inflater;
    private Context context;

    /**
     * No listener is given, so row, "see all" and station taps do nothing.
     */
    public BrowseListAdapterV2(@NonNull Context context, List<Model> browsedModels) {
        this(context, browsedModels, null);
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        // The card layout applies only to page and list rows; station rows always use
        // browse_stations_item.
        int layoutRes = isCardItem
                ? R.layout.browse_list_item_card
                : R.layout.browse_list_item;
        View view;

        if(viewType == LIST_STATION_MODEL_TYPE) {
            view = inflater.inflate(R.layout.browse_stations_item, parent, false);
        } else {
            view = inflater.inflate(layoutRes, parent, false);
        }

        // Corner radius and elevation follow the expanded-browse preference at creation time;
        // setupCardView does nothing unless the row's root view is a CardView.
        setupCardView(view, PreferenceSettings.getInstance().isExpandedBrowse());
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // ListStationModel is checked first. Any model that is neither it nor a PageModel becomes
        // OTHER_MODEL_TYPE and is later cast to ListModel, so such models must be ListModels.
        Model item = browsedModels.get(position);

        if(item instanceof ListStationModel) {
            return LIST_STATION_MODEL_TYPE;
        }
        else if(item instanceof PageModel) {
            return PAGE_MODEL_TYPE;
        }

        return OTHER_MODEL_TYPE;
    }

    @Override
    public void setPodcastsResult(String result) {

    }

    @Override
    public void showToast(String message) {

    }


    /**
     * The inflater is taken from the given context once and reused for every row.
     */
    public BrowseListAdapterV2(@NonNull Context applicationContext, List<Model> browseItems, OnClickListener listener) {
        browsedModels = browseItems;
        context = applicationContext;
        browseListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The view type decides both the layout in onCreateItemView and the holder class here, so
     * these two switches must stay in step.
     */
    @Override
    @NonNull
    public final GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = onCreateItemView(parent, viewType);
        switch(viewType) {
            case LIST_STATION_MODEL_TYPE:
                return new StationModelViewHolder(view);
            case PAGE_MODEL_TYPE:
                return new PageModelViewHolder(view);
            default:
                return new OtherModelViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return browsedModels.size();
    }

    @Override
    public Model getItem(int position) {
        // Returns null only for an empty list; an index outside a non-empty list throws as
        // List.get does.
        return !browsedModels.isEmpty() ? browsedModels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    /**
     * Every holder created above extends BrowseViewHolder, so this cast holds for all three view
     * types.
     */
    @Override
    public void onBindView(@NonNull GenericViewHolder holder, int position) {
        ((BrowseViewHolder) holder).onBind(position);
    }

    public void setCanBeUsedExpanded(boolean canBeUsedExpanded) {
        this.canBeUsedExpanded = canBeUsedExpanded;
    }

    public void setIsCardItem(boolean isCardItem) {
        this.isCardItem = isCardItem;
    }

    @Override
    public void onItemClick(Model childItem, int position) {

    }

    /**
     * Embedded station lists receive this adapter as their listener, so a tap on a station inside
     * them reaches the station listener here.
     */
    @Override
    public void onItemClick(Model childItem, View view, int position) {
        if (browseListener != null) {
            browseListener.onStationClickListener(childItem);
        }
    }

    /**
     * Base holder for all three row kinds; the subclasses override onBind and call it first.
     */
    public class BrowseViewHolder extends GenericViewHolder {
        protected View view;
        ProgressBar loadingIndicator;
        ExpandedStationAdapter stationsAdapter;
        RecyclerView stationsList;
        TextView childrenCount;
        TextView seeAll;
        SimpleDraweeView logo;
        protected TextView caption;
        ImageView ourAppImage;
        Model currentModel;
        BrowseViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public void onBind(int position) {
            // Kept so the asynchronous callbacks in OtherModelViewHolder can check whether the row
            // still shows the model they were started for.
            currentModel = browsedModels.get(position);
            caption = (TextView) view.findViewById(R.id.browseTextView);
            // The caption aligns to the right in RTL locales and to the left otherwise, and is
            // always vertically centred.
            caption.setGravity((LocaleUtils.getInstance().isRtlLocale()
                    ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
            logo = (SimpleDraweeView) view.findViewById(R.id.browseImageView);
            ourAppImage = (ImageView) view.findViewById(R.id.our_app_checker);
            stationsList = (RecyclerView) itemView.findViewById(R.id.horizontalStationsList);
            seeAll = (TextView) itemView.findViewById(R.id.view_all_stations);
            // A new horizontal LinearLayoutManager replaces the old one on every bind.
            LinearLayoutManager llm = new LinearLayoutManager(BrowseListAdapterV2.this.context, LinearLayoutManager.HORIZONTAL, false);
            stationsList.setLayoutManager(llm);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.children_count_loader_indicator);
            // The spinner is tinted gray only in dark mode, and only when this layout contains it.
            if (PreferenceSettings.getInstance().isDarkMode() && loadingIndicator != null) {
                final int gray = ContextCompat.getColor(itemView.getContext(), R.color.gray11);
                loadingIndicator.getIndeterminateDrawable().setTint(gray);
            }
            // The row view carries its model as a tag; the click handlers pass this view to
            // onAllClickListener.
            this.view.setTag(currentModel);
        }
    }

    private class StationModelViewHolder extends BrowseViewHolder {

        public StationModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // This holder is created only for LIST_STATION_MODEL_TYPE, so currentModel is always a
            // ListStationModel here.
            ListStationModel model = (ListStationModel) currentModel;

            // The marker is selected only when getStationWLS is non-null and non-empty; both
            // branches set it because recycled views keep their old state.
            if (model.getStationWLS() != null &&
                    !model.getStationWLS().equals("")) {

                ourAppImage.setSelected(true);
            } else {
                ourAppImage.setSelected(false);
            }
            caption.setText(model.getName());
            //Sets default image before image will be loaded in case if image uri is bad or empty, also while image is loading
            ImageRequest request =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getStationLogo()))
                            .setResizeOptions(new ResizeOptions(100, 100))
                            .build();

            // Passing the old controller lets the recycled view reuse it while the new logo loads.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(logo.getController())
                    .setImageRequest(request)
                    .build();

            // Both the placeholder and the failure image are album_cover_placeholder, so a bad or
            // empty logo URI still shows that image.
            GenericDraweeHierarchy hierarchy =
                    new GenericDraweeHierarchyBuilder(context.getResources())
                            .setFailureImage(R.drawable.album_cover_placeholder)
                            .setPlaceholderImage(R.drawable.album_cover_placeholder)
                            .build();
            logo.setHierarchy(hierarchy);
            logo.setController(controller);
            // getAdapter() reaches the same browseListener field as the other holders; the field
            // is read at tap time, not at bind time.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (StationModelViewHolder.this.getAdapter().browseListener != null) {
                        StationModelViewHolder.this.getAdapter().browseListener.onStationClickListener(currentModel);
                    }
                }
            });
            // Station rows always show the divider.
            view.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
        }

        /**
         * Gives the outer adapter instance to the click handler above.
         */
        final BrowseListAdapterV2 getAdapter() {
            return BrowseListAdapterV2.this;
        }
    }

    private class PageModelViewHolder extends BrowseViewHolder {

        PageModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            if(ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }

            // Holders of this class are created only for PAGE_MODEL_TYPE, so the cast holds.
            PageModel model = (PageModel)currentModel;

            caption.setText(model.getTitle(context));
            caption.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));

            final List<Model> listItems;

            // Stays 0 for any page type other than RECENT and MY_STATIONS, and that 0 is then
            // passed to setImageResource.
            int logoResource = 0;

            childrenCount = view.findViewById(R.id.children_count);

            // Recent and favorite stations both come from PreferenceSettings; any other page type
            // gets null, which shows a count of 0.
            switch (model.getType()) {
                case RECENT:
                    logoResource = R.drawable.ic_drawer_recent;
                    listItems = PreferenceSettings.getInstance().readRecentList();
                    break;
                case MY_STATIONS:
                    logoResource = R.drawable.ic_drawer_my_stations;
                    listItems = PreferenceSettings.getInstance().getStationsFromFavorites();
                    break;
                default:
                    listItems = null;
                    break;
            }

            // The embedded list needs all of these: the expanded preference, a non-null non-empty
            // list, and canBeUsedExpanded.
            if(PreferenceSettings.getInstance().isExpandedBrowse() && listItems != null
                    && listItems.size() != 0 && canBeUsedExpanded) {
                ExpandedStationAdapter adapter = new ExpandedStationAdapter(context, listItems, BrowseListAdapterV2.this);
                stationsAdapter = adapter;
                stationsList.setAdapter(adapter);
                stationsList.setVisibility(View.VISIBLE);
                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                // The "see all" link is tagged with the PageModel so its listener can tell which
                // page was chosen.
                seeAll.setText(LocaleUtils.getInstance().getString(com.bralevio.v2.rc.R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(view);
                        }
                    }
                });
            } else {
                // For example, four recent stations show "4", and the default branch's null list
                // shows "0".
                childrenCount.setText(String.valueOf(listItems == null ? 0 : listItems.size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                stationsList.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);
            }

            logo.setImageResource(logoResource);

            // A tap anywhere on the row is reported as onAllClickListener with the row view, whose
            // tag is the PageModel.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (browseListener != null) {
                        browseListener.onAllClickListener(view);
                    }
                }
            });
        }
    }

    private class OtherModelViewHolder extends BrowseViewHolder {

        OtherModelViewHolder(View view) {
            super(view);
        }

        /**
         * Called with a full GenericListModel, either parsed from the cache or delivered by the
         * network request, and picks between an embedded station list and a plain child count.
         */
        private void setupExpandedBrowse(View view, GenericListModel genericListModel, ListModel listItem) {
            boolean isBrowseList;
            ArrayList<Model> listItems = genericListModel.getListItems();

            // Only the first child is checked; a list whose first item is a ListStationModel
            // counts as a station list.
            isBrowseList = listItems != null && !listItems.isEmpty() && listItems.get(0) instanceof ListStationModel;

            if(PreferenceSettings.getInstance().isExpandedBrowse() && canBeUsedExpanded && isBrowseList) {
                // The embedded list uses the same children that decided isBrowseList above.
                ExpandedStationAdapter adapter = new ExpandedStationAdapter(context, genericListModel.getListItems(), BrowseListAdapterV2.this);
                stationsAdapter = adapter;
                stationsList.setAdapter(adapter);
                stationsList.setVisibility(View.VISIBLE);
                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
                seeAll.setText(LocaleUtils.getInstance().getString(com.bralevio.v2.rc.R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(view);
                        }
                    }
                });
            } else {
                // Only this branch writes the cache, and it writes the model's toString(); onBind
                // later parses that string with new JSONObject, so toString must yield JSON that
                // GenericListModel can read back.
                PreferenceSettings.getInstance().storeItemsCount(listItem.getListID(),
                        genericListModel.toString());
                // Replaces whatever count onBind took from the ListModel with the real number of
                // loaded children.
                childrenCount.setText(String.valueOf(genericListModel.getListItems().size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                stationsList.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);
                // The count form always uses a flat card with no radius or elevation, whatever the
                // preference says.
                setupCardView(view, false);
            }
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            if(ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }

            // Holders of this class get every model that is not a station or a page; the null
            // check covers null entries in the list.
            ListModel listItem = (ListModel)currentModel;

            if(listItem != null) {
                caption.setText(listItem.getText());
                caption.setTextColor(ContextCompat.getColorStateList(BrowseListAdapterV2.this.context, R.color.browse_selector));
                // An empty or null image name hides the logo; otherwise the name is resolved to a
                // drawable id.
                if (!TextUtils.isEmpty(listItem.getImageSource())) {
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageResource(getDrawableResource(listItem.getImageSource()));
                } else {
                    logo.setVisibility(View.GONE);
                }

                // This first count comes from the ListModel itself and may be replaced once
                // setupExpandedBrowse runs.
                childrenCount = view.findViewById(R.id.children_count);
                if (listItem.getChildrenCount() != null) {
                    childrenCount.setText(listItem.getChildrenCount());
                    childrenCount.setVisibility(View.VISIBLE);
                } else {
                    childrenCount.setVisibility(View.GONE);
                }

                // An empty cached string for this list id sends a network request; any other value
                // is parsed as JSON.
                if(TextUtils.isEmpty(PreferenceSettings.getInstance()
                        .restoreItemsCount(listItem.getListID()))) {
                    GenericListRequest request = new GenericListRequest(listItem.getListID());
                    request.setHandler(new ModelRequest.ResponseHandler() {
                        @Override
                        public void onSuccess(ModelRequest request, Model model) {
                            // Holders are recycled, so the row may show another model by the time
                            // the reply arrives; the identity check skips replies for a model that
                            // is no longer shown.
                            if(request instanceof GenericListRequest && model instanceof GenericListModel
                                    && currentModel == listItem) {
                                GenericListModel genericListModel = (GenericListModel)model;
                                setupExpandedBrowse(OtherModelViewHolder.this.view, genericListModel, listItem);
                            }
                        }

                        @Override
                        public void onFailure(ModelRequest request, Throwable throwable, String message) {
                            // The same stale-row check as in onSuccess, so a failure never hides
                            // the count on a row that now shows another model.
                            if (currentModel == listItem) {
                                childrenCount.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The handler is attached before send so that the reply has somewhere to go.
                    request.send();
                } else {
                    try {
                        JSONObject data = new JSONObject(PreferenceSettings.getInstance()
                                .restoreItemsCount(listItem.getListID()));
                        GenericListModel genericListModel = new GenericListModel(data);

                        // The cache path calls setupExpandedBrowse synchronously, during this
                        // bind, with no stale-row check needed.
                        setupExpandedBrowse(view, genericListModel, listItem);
                    } catch (JSONException e) {
                        // A cached string that is not valid JSON hides the count.
                        childrenCount.setVisibility(View.GONE);
                    }
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is read once into a local, so the null check and the call
                        // use the same value.
                        OnClickListener listener = browseListener;
                        if (listener != null) {
                            listener.onAllClickListener(view);
                        }
                    }
                });
            }
        }
    }

    /**
     * getIdentifier looks the name up among this package's drawables and returns 0 when there is
     * no match.
     */
    private int getDrawableResource(String drawableName){
        return context.getResources().getIdentifier(drawableName,"drawable",context.getPackageName());
    }

    /**
     * Only a CardView root is changed. With true, the radius and elevation both become
     * very_small_padding and compat padding is turned on; with false, all three are 0 or off. The
     * divider is made visible either way.
     */
    private void setupCardView(View view, boolean availableForCard) {
        if(view instanceof CardView) {
            CardView parentCard = (CardView)view;
            float radius = availableForCard ? context.getResources().getDimension(R.dimen.very_small_padding) : 0;
            float elevation = availableForCard ? context.getResources().getDimension(R.dimen.very_small_padding) : 0;
            parentCard.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
            parentCard.setRadius(radius);
            parentCard.setCardElevation(elevation);
            parentCard.setUseCompatPadding(availableForCard);
            parentCard.invalidate();
        }
    }
}
