/*
 * Settings panel for a dialog. It chooses who is shown as neighbours (everyone, friends only or
 * nobody), switches SOS mode, and offers a grid of map layers to toggle. Neighbour choices are not
 * saved here: onTurnClick posts a NeighboursSwitcherClicked event on the MyApplication bus, and
 * the radio buttons reflect Prefs only when the view is created. SOS mode is written to Prefs by
 * onSosClick and announced with SosModeChanged, which onSosEnabled also receives and may answer by
 * switching to ALL. Layer selection is stored through LayersDAO and announced with
 * ARLayersContentInvalidated. Showing everyone, friends only, or pressing the SOS button needs an
 * authorized user.
 */
package com.ixrinor.pro.route;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.LoginDialog;
import com.ixrinor.pro.fragments.SosDialog;
import com.ixrinor.pro.fragments.dialogs.BaseDialogChildFragment;
import com.ixrinor.pro.fragments.dialogs.BaseDialogFragment;
import com.ixrinor.pro.layers.FriendsMode;
import com.ixrinor.pro.layers.LayerModel;
import com.ixrinor.pro.layers.LayersDAO;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NeighboursSettingsFragment extends BaseDialogChildFragment implements View.OnClickListener {
    public final static String TAG = NeighboursSettingsFragment.class.getCanonicalName();

    private static final String BIG_BOSS_ID = "admin@mail.example";

    private RadioButton mShowAllRadioButton;
    private RadioButton mShowFriendsRadioButton;
    private RadioButton mShowNobodyRadioButton;
    private Button mSosOnButton;
    private LayersDAO mLayersDAO;
    private AssetManager mContextAssets;
    private View mMainContent;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.neighbour_settings_fragment_layout, container, false);
        // Kept for LayersAdapter, which reads layer icons from the app's assets.
        mContextAssets = getContext().getAssets();
        AQuery aq = new AQuery(mView);
        GridView layersGrid = aq.id(R.id.gridViewUserMarker).getGridView();
        mLayersDAO = DBHelperFactory.GetHelper(mView.getContext()).getLayersDAO();
        LayersAdapter layersAdapter = new LayersAdapter(mLayersDAO, getActivity());
        mMainContent = aq.id(R.id.relativeLayout_neighbours_main_content).getView();
        layersGrid.setAdapter(layersAdapter);
        layersGrid.setOnItemClickListener(layersAdapter);
        mSosOnButton = aq.id(R.id.buttonSosOn).getButton();
        mSosOnButton.setOnClickListener(this);
        mShowAllRadioButton = (RadioButton) aq.id(R.id.radioButtonShowAll).clicked(this).getView();
        mShowFriendsRadioButton = (RadioButton) aq.id(R.id.radioButtonShowFriends).clicked(this).getView();
        mShowNobodyRadioButton = (RadioButton) aq.id(R.id.radioButtonShowNobody).clicked(this).getView();
        // Must follow the radio-button lookups, since it checks one of them.
        selectCurrentCheckbox();

        // The layout may not contain a close button; when it does not, the parent dialog is asked
        // to show its own instead.
        final View closeButton = aq.id(R.id.close_btn).getView();
        if (closeButton != null) { closeButton.setOnClickListener(this); }

        initSosButton();

        BaseDialogFragment baseDialogFragment = getBaseTargetFragment();
        if (baseDialogFragment != null) {
            baseDialogFragment.setNeedCloseButton(closeButton == null);
        }

        return mView;
    }

    /**
     * Any mode other than ALL or FRIENDS_ONLY, including null, checks Nobody.
     */
    private void selectCurrentCheckbox() {
        FriendsMode friendsMode = Prefs.isNeighboursEnabled(getActivity());
        if (friendsMode == FriendsMode.ALL) {
            mShowAllRadioButton.setChecked(true);
        } else if (friendsMode == FriendsMode.FRIENDS_ONLY) {
            mShowFriendsRadioButton.setChecked(true);
        } else {
            mShowNobodyRadioButton.setChecked(true);
        }
    }

    /**
     * Text, background and text color all follow the stored SOS flag: the active style with white
     * text when on, the plain style with red text when off.
     */
    private void initSosButton() {
        boolean sosMode = Prefs.isSosMode(getActivity());
        mSosOnButton.setText(sosMode ? R.string.send_sos_off_button : R.string.send_sos_on_title);
        mSosOnButton.setBackgroundResource(sosMode ? R.drawable.btn_sos_active : R.drawable.btn_sos);
        Resources resources = getActivity().getResources();
        mSosOnButton.setTextColor(resources.getColor(sosMode ? android.R.color.white : R.color.btn_sos_red));
    }

    @Override
    public void onClick(View view) {
        // Read before the switch and used only by the Nobody case, so it holds the mode from
        // before this click.
        FriendsMode neighboursMode = Prefs.isNeighboursEnabled(getActivity());
        switch (view.getId()) {
            case R.id.radioButtonShowAll: {
                // For an unauthorized user, a back press closes the dialog and a login dialog
                // opens, and no event is posted.
                if (!Prefs.isAuthorized(getActivity())) {
                    getActivity().onBackPressed();
                    LoginDialog.show(getActivity());
                    return;
                }
                onTurnClick(view, FriendsMode.ALL);
                break;
            }
            case R.id.radioButtonShowFriends: {
                if (!Prefs.isAuthorized(getActivity())) {
                    getActivity().onBackPressed();
                    LoginDialog.show(getActivity());
                    return;
                }
                onTurnClick(view, FriendsMode.FRIENDS_ONLY);
                break;
            }
            case R.id.radioButtonShowNobody: {
                // Turning neighbours off while they were on also turns SOS off first, which posts
                // SosModeChanged before DISABLED is posted.
                if (neighboursMode == FriendsMode.FRIENDS_ONLY || neighboursMode == FriendsMode.ALL) {
                    if (Prefs.isSosMode(getActivity())) {
                        onSosClick(false);
                    }
                }
                onTurnClick(view, FriendsMode.DISABLED);
                break;
            }
            // Authorization is needed for switching SOS off as well as on.
            case R.id.buttonSosOn: {
                if (!Prefs.isAuthorized(getActivity())) {
                    getActivity().onBackPressed();
                    LoginDialog.show(getActivity());
                    return;
                }
                // Switching on only opens SosDialog, and no pref is written here. Switching off
                // clears SOS and posts DISABLED at once.
                if (!Prefs.isSosMode(getActivity())) {
                    showSosDialog();
                } else {
                    onSosClick(false);
                    onTurnClick(view, FriendsMode.DISABLED);
                }
                break;
            }
            case R.id.close_btn:
                closeDialog();
                break;
        }
    }

    /**
     * Bus callback for every SosModeChanged, including the ones onSosClick posts. SOS switched on
     * under "nobody" switches to ALL. If the radio buttons are null, any change, on or off, posts ALL.
     */
    @Subscribe
    public void onSosEnabled(Events.SosModeChanged sosModeChanged) {
        initSosButton();
        // mShowNobodyRadioButton is set together with mShowAllRadioButton in onCreateView, so
        // checking one of them is enough.
        if (mShowAllRadioButton != null) {
            if (Prefs.isSosMode(getActivity()) && mShowNobodyRadioButton.isChecked()) {
                mShowAllRadioButton.setChecked(true);
                onTurnClick(mView, FriendsMode.ALL);
            }
        } else {
            onTurnClick(mView, FriendsMode.ALL);
        }
    }

    private void showSosDialog() {
        SosDialog.show(getActivity());
    }

    /**
     * Writes the flag, refreshes the button, then posts SosModeChanged.
     */
    private void onSosClick(boolean enabled) {
        Prefs.setSosMode(getActivity(), enabled);
        initSosButton();
        MyApplication.postEventBus(new Events.SosModeChanged());
    }

    /**
     * The post goes through the view's message queue, so the event goes out after the current
     * click handling returns rather than inside it.
     */
    private void onTurnClick(final View view, final FriendsMode mode) {
        view.post(() -> MyApplication.postEventBus(new Events.NeighboursSwitcherClicked(mode)));
    }

    /**
     * Holds a title and either an image resource id or an asset path; the other one stays 0 or
     * null.
     */
    static class LayerListItem {
        private String mTitle;
        private String mSrc;
        private int mImgResId;
        private boolean mIsSelected;

        LayerListItem(String title, int imgResId) {
            mTitle = title;
            mImgResId = imgResId;
        }

        LayerListItem(String title, String src) {
            mTitle = title;
            mSrc = src;
        }

        public int getImgResId() {
            return mImgResId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSrc() {
            return mSrc;
        }

        public boolean isSelected() {
            return mIsSelected;
        }

        public void setSelected(boolean isSelected) {
            mIsSelected = isSelected;
        }
    }

     /**
      * As an inner class, it reads the fragment's mContextAssets in getView. Its models are copied
      * from the DAO once, at construction, so the grid does not reload when the database changes
      * elsewhere.
      */
     class LayersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private final ArrayList<LayerModel> mLayerModels;
        private final LayersDAO mLayersDAO;
        private final LayoutInflater mInflater;

        LayersAdapter(LayersDAO dao, Context context) {
            mLayersDAO = dao;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayerModels = new ArrayList<>(dao.getAllLayers());
        }


        /**
         * Maps each model to an item, using its title and its small badge as the asset path; the
         * output has one item per model, in the same order.
         */
        private Collection<? extends LayerListItem> wrapItems(List<LayerModel> models) {
            ArrayList<LayerListItem> items = new ArrayList<>(models.size());
            for (LayerModel model : models) {
                items.add(new LayerListItem(model.getTitle(), model.getBadgeSmall()));
            }
            return items;
        }

        @Override
        public int getCount() {
            return mLayerModels != null ? mLayerModels.size() : 0;
        }

        @Override
        public LayerModel getItem(int position) {
            return mLayerModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid supplies one. Background and image are reset on
            // every call, so nothing carries over from the row's last position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layers_adapter_item_test, null);
            }
            LayerModel layerModel = getItem(position);
            if (layerModel.isSelected()) {
                Utils.setBackground(convertView, R.drawable.rounded_selected_layer_bg);
            } else {
                Utils.setBackground(convertView, null);
            }
            ((TextView) convertView.findViewById(R.id.textViewLayerName)).setText(layerModel.getTitle());
            // Only icon paths containing one of the listed fragments get an asset. Otherwise the
            // image view is cleared.
            String src = "";
            // A null icon throws inside contains. The catch then leaves src empty and the image is
            // cleared.
            try {
                if (layerModel.getIcon().contains("map_layers/1"))
                    src = "icons/icon_1.png";
                else if (layerModel.getIcon().contains("map_layers/3"))
                    src = "icons/icon_3.png";
                else if (layerModel.getIcon().contains("map_layers/4"))
                    src = "icons/icon_4.png";
                else if (layerModel.getIcon().contains("map_layers/5"))
                    src = "icons/icon_5.png";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewLayerIcon);
            if (!src.isEmpty()) {
                // The chosen asset bitmap is loaded again on every bind.
                Bitmap image = Utils.getBitmapFromAssets(mContextAssets, src);
                imageView.setImageBitmap(image);
            } else {
                imageView.setImageDrawable(null);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggles the model in memory, stores it through the DAO, logs the DAO's result, and
            // updates only the clicked cell without reloading the adapter.
            LayerModel layerModel = getItem(position);
            layerModel.setSelected(!layerModel.isSelected());
            Utils.log("change layer selected state: " + mLayersDAO.updateLayer(layerModel), this);
            if (layerModel.isSelected()) {
                Drawable drawable = view.getContext().getResources().getDrawable(R.drawable.rounded_selected_layer_bg);
                Utils.setBackground(view, drawable);

                // fade the selection background in
                ValueAnimator va = ObjectAnimator.ofInt(0, 255);
                va.setDuration(250);
                va.addUpdateListener((ValueAnimator animation) -> drawable.setAlpha((Integer) animation.getAnimatedValue()));
                va.start();
            } else {
                // Deselecting clears the background at once, with no fade.
                Utils.setBackground(view, null);
            }
            // Posted on every click, whether the layer was selected or cleared, so listeners can
            // reload layer content.
            MyApplication.postEventBus(new Events.ARLayersContentInvalidated());
        }
    }
}
