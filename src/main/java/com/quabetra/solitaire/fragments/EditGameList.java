/*
 * Lets the user choose which games are shown in the game list and which are favorites, in a sheet
 * anchored to the bottom of the screen. EditListAdapter fills a ListView with one row per
 * GameListCache entry of a known type. Each row's checkbox and switch carry their GameItem as a
 * tag, and the shared listeners write changes straight onto that item, visibility changes also
 * logging an analytics event. The edits are saved only by Save, which saves GameListCache, calls
 * onEditListSaved on the listener and dismisses; closing with back leaves the changed items
 * unsaved.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.adapters.AbsBaseAdapter;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;

import com.quabetra.solitaire.R;

import java.util.HashMap;

public class EditGameList extends BaseDialogFragment<EditGameList.EditGameListListener> {

    public interface EditGameListListener {
        void onEditListSaved();
    }

    /**
     * Starts the save through RunnableHelper.runSafely, then notifies the listener and dismisses.
     */
    private void onSaveClicked(View view) {
        RunnableHelper.runSafely(() -> GameListCache.getInstance().save());

        if (listener != null) {
            ((EditGameListListener) listener).onEditListSaved();
        }

        dismiss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.dialog_edit_gamelist, container);

        // The view with id close acts as the save button.
        TextView saveButton = rootview.findViewById(R.id.close);
        saveButton.setTypeface(FontHelper.getMediumTypeface());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked(view);
            }
        });
        TextView titleTV = (TextView) rootview.findViewById(R.id.title);
        titleTV.setTypeface(FontHelper.getBoldTypeface());



        ListView lv = (ListView) rootview.findViewById(R.id.gamelist);

        // The adapter fills itself in its constructor, so the list shows the cache as it was when
        // the view was created.
        EditListAdapter adapter = new EditListAdapter();

        adapter.attachListView(lv);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog d = getDialog();

        int animation = R.style.SheetAnimation;

        d.getWindow().getAttributes().windowAnimations= animation;

        // set the size of the dialog
        int width = Utils.dpToPixels(320);
        // Starts from the display height and removes 24dp when the status bar is visible. On
        // tablets another 24dp is removed in landscape, e.g. 1000dp becomes
        // 952dp.
        int height = getDisplayHeight();

        // Both status bar reductions depend on the same preference that BaseDialogFragment uses to
        // toggle immersive mode.
        if (Preferences.isStatusBar()) {
            height = height - Utils.dpToPixels(24);
        }
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480);
            if (Utils.isLandscape() && Preferences.isStatusBar()) {
                height = height - Utils.dpToPixels(24);
            }
        }

        // apply dimensions
        d.getWindow().setGravity(Gravity.BOTTOM);
        d.getWindow().setLayout(width, height);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps do not close the sheet; back still does, and then no save runs.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(true);
    }


    class EditListAdapter extends AbsBaseAdapter {
        public EditListAdapter() {
            super();
            populateItems();
        }

        @Override
        public String getName() {
            return "EditListAdapter";
        }

        /**
         * Rebuilds from scratch and skips entries whose type Game does not recognise, so row
         * positions need not match cache indexes.
         */
        public void populateItems() {
            clearItems();

            GameListCache gameListCache = GameListCache.getInstance();
            int s = gameListCache.getCount();
            for (int i = 0; i < s; i++){
                GameItem item = GameListCache.getInstance().getItemAt(i);
                if (Game.isKnownGameType(item.getType())) {
                    items.add(new GameItemAdapterItem(item));
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = getItem(position);
            // Adapter items build their own rows; anything else falls back to the base adapter.
            if (o instanceof AdapterItem) {
                return ((AdapterItem)o).createView(convertView, parent);
            }
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Shared by every row's switch; the tag says which GameItem to change, and the change stays in
     * memory until Save.
     */
    CompoundButton.OnCheckedChangeListener visibilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.getTag() instanceof GameItem) {
                GameItem gi = (GameItem) compoundButton.getTag();
                gi.setEnabled(b);
                HashMap<String,String> eventParams = new HashMap<String,String>();
                // Logs an event named GameIsShown- plus the game name, with visible set to yes or
                // no.
                eventParams.put("visible", b ? "yes" : "no");
                QuabetraApp.logAnalyticsEvent("GameIsShown-" + gi.getName(), eventParams);
            }
        }
    };

    /**
     * Shared by every row's favorite checkbox; it sets the favorite flag of the tagged item.
     */
    CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.getTag() instanceof GameItem) {
                GameItem gi = (GameItem) compoundButton.getTag();
                gi.setFavorite(b);
            }
        }
    };

    class GameItemAdapterItem implements AdapterItem {

        GameItem item;

        public GameItemAdapterItem(GameItem item) {
            this.item = item;
        }

        @Override
        public View createView(View v, ViewGroup parent) {
            Context ctx = parent.getContext();

            // A recycled view is reused only if it carries this row's id; otherwise a new row is
            // inflated and its two listeners are attached once.
            if ((v == null) || (v.getId() != R.id.adapter_item_gamelist)) {
                LayoutInflater inflater = LayoutInflater.from(ctx);

                v = inflater.inflate(R.layout.row_edit_game,null);
                v.setId(R.id.adapter_item_gamelist);

                CheckBox favCB = (CheckBox) v.findViewById(R.id.favorite);
                favCB.setOnCheckedChangeListener(itemCheckListener);

                SwitchCompat visibleCB = (SwitchCompat) v.findViewById(R.id.iconSwitch);
                visibleCB.setOnCheckedChangeListener(visibilityListener);

            }

            TextView nameTV = (TextView) v.findViewById(R.id.text);
            nameTV.setTypeface(FontHelper.getMediumTypeface());
            nameTV.setText(item.getName());

            CheckBox favCB = (CheckBox) v.findViewById(R.id.favorite);
            // The tag is set before setChecked, so when setChecked fires the listener on a
            // recycled row it writes this item's own value back to this item rather than changing
            // the previous one.
            favCB.setTag(item);
            favCB.setChecked(item.isEnabledFavorite());

            SwitchCompat visibleCB = (SwitchCompat) v.findViewById(R.id.iconSwitch);
            visibleCB.setTag(item);
            visibleCB.setChecked(item.isEnabled());


            return v;
        }
    }

}
