/*
 * Shows a dialog that lists the playable games. Tapping a row logs an analytics event, broadcasts
 * a start-new-game intent that carries the chosen GameItem, and then closes the dialog. The inner
 * GameListAdapter builds its rows from GameListCache. It keeps only known game types that are
 * enabled, or only enabled favorites while the "prefShowFaves" preference is set. The favorites
 * button flips that preference, restyles itself and refilters the adapter. The edit button opens
 * EditGameList with this fragment as its target, so onEditListSaved can reload the rows once the
 * edit list is saved.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.adapters.AbsBaseAdapter;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.FontHelper;

import java.util.HashMap;

public class GameList extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements EditGameList.EditGameListListener {
    /**
     * Created in onCreateView and null before then, which is why onEditListSaved checks it before
     * reloading.
     */
    private GameListAdapter adapter = null;

    /**
     * One listener shared by every row view that getView builds; the tag of the tapped view
     * decides which game starts.
     */
    View.OnClickListener itemClickListener = view -> startGame(view);

    private void startGame(View view) {
        try {
            // Rows whose tag is not a GameItem are ignored, and the dialog stays open.
            if(view.getTag() instanceof GameItem) {
                GameItem gameItem = (GameItem) view.getTag();

                HashMap<String, String> params = new HashMap<>();
                params.put("game", gameItem.getName());
                QuabetraApp.logAnalyticsEvent("gameSelected", params);

                Intent intent = new Intent("com.quabetra.solitaire.start_new_game");
                intent.putExtra("gameitem", gameItem);
                // If this throws, for example because getActivity() returns null once the fragment
                // is detached, the catch below logs it and dismiss is skipped.
                getActivity().sendBroadcast(intent);

                dismiss();
            }
        } catch(Exception ex) {
            Debugging.logException(ex);
        }
    }

    private void openEditList(View view) {
        QuabetraApp.logAnalyticsEvent("editSelectionScreen", null);

        EditGameList dialog = new EditGameList();
        // The target lets EditGameList reach this instance, which implements EditGameListListener.
        dialog.setTargetFragment(GameList.this, 0);
        showDialog(dialog, "edit-list");
    }

    private void toggleFaves(TextView textView, View view) {
        // The stored preference is the current state, and the new state is its negation. Bold 16
        // sp marks the filter as on and medium 14 sp marks it as off.
        final boolean isActive = Utils.getBooleanPreference("prefShowFaves", false);
        final boolean shouldBeActive = !isActive;

        if(!isActive) {
            textView.setTypeface(FontHelper.getBoldTypeface());
            textView.setTextSize(16.f);
        } else {
            textView.setTypeface(FontHelper.getMediumTypeface());
            textView.setTextSize(14.f);
        }

        // Stored before the refilter, so the next onCreateView opens in the same mode.
        Utils.setBooleanPreference("prefShowFaves", shouldBeActive);

        // setFavesOnly rebuilds the rows at once with the new filter.
        adapter.setFavesOnly(shouldBeActive);
    }

    private void showHelp(View view) {
        Bundle args = new Bundle();
        args.putString("filename", "html/howtoplay/HowToPlay.html");
        args.putString("title", getString(R.string.howtoplay_title));

        QuabetraApp.logAnalyticsEvent("helpSelectionScreen", null);

        HtmlInfo dialog = new HtmlInfo();
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "help");
    }

    /**
     * Called after the edit dialog saves; it rebuilds the rows with the current favorites filter.
     */
    @Override
    public void onEditListSaved() {
        if(adapter != null) {
            adapter.reloadGames();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_gamelist, container);

        TextView label = root.findViewById(R.id.title);
        label.setTypeface(FontHelper.getBoldTypeface());

        TextView button = root.findViewById(R.id.btn_edit);
        button.setTypeface(FontHelper.getMediumTypeface());
        button.setOnClickListener(v -> openEditList(v));

        TextView faves = root.findViewById(R.id.btn_favorites);
        if(Utils.getBooleanPreference("prefShowFaves", false)) {
            faves.setTypeface(FontHelper.getBoldTypeface());
            faves.setTextSize(16.f);
        } else {
            // The off state keeps the size set in the layout; only toggleFaves sets 14 sp
            // explicitly.
            faves.setTypeface(FontHelper.getMediumTypeface());
        }
        faves.setOnClickListener(v -> toggleFaves(faves, v));

        button = root.findViewById(R.id.btn_help);
        button.setTypeface(FontHelper.getMediumTypeface());
        button.setOnClickListener(v -> showHelp(v));

        // Read again so the adapter starts with the same filter that the button styling above
        // shows.
        boolean favesOnly = Utils.getBooleanPreference("prefShowFaves", false);
        ListView listView = (ListView) root.findViewById(R.id.list_view);

        adapter = new GameListAdapter(favesOnly);
        adapter.attachListView(listView);

        int gameType = GameCache.getInstance().getActiveGameType();
        // findPositionOfGame returns 0 when the active game is not among the rows, so the list
        // then opens at the top.
        int idx = adapter.findPositionOfGame(gameType);
        listView.setSelection(idx);

        // Show the info message only the first time the list is opened
        if(!Utils.getBooleanPreference("gamelist-message", false)) {
            Utils.setBooleanPreference("gamelist-message", true);

            Bundle args = new Bundle();
            args.putString("message", getString(R.string.gamelist_first));

            // The message size steps down by screen class: 360x400 dp on large, 320x340 dp on
            // medium, otherwise 300x300 dp.
            if(Utils.isLargeScreen()) {
                args.putInt("width", Utils.dpToPixels(360.0));
                args.putInt("height", Utils.dpToPixels(400.0));
            } else if(Utils.isMediumScreen()) {
                args.putInt("width", Utils.dpToPixels(320.0));
                args.putInt("height", Utils.dpToPixels(340.0));
            } else {
                args.putInt("width", Utils.dpToPixels(300.0));
                args.putInt("height", Utils.dpToPixels(300.0));
            }

            Message dialog = new Message();
            dialog.setArguments(args);
            showDialog(dialog, "gamelist-message");
        }

        // Registers this dialog as the open popup; onDismiss clears it again.
        Utils.setCurrentPopup(this);

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(null);

        // Guarded because dismissal can run after the fragment has left its activity.
        if(getActivity() != null) {
            Intent intent = new Intent("com.quabetra.solitaire.popup_closed");
            getActivity().sendBroadcast(intent);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.SheetAnimation;

        // Small screens keep 320x520 dp unless they are short. Large screens get 480x760 dp, and
        // medium screens keep the 320 dp width with a height of 540 dp.
        int width = Utils.dpToPixels(320.0);
        int height = Utils.dpToPixels(520.0);

        // On short screens the height follows the available space instead of a fixed size
        if(Utils.isLargeScreen()) {
            width = Utils.dpToPixels(480.0);
            height = Utils.dpToPixels(760.0);
        } else if(Utils.isMediumScreen()) {
            if(!Utils.isShortScreen()) {
                height = Utils.dpToPixels(540.0);
            } else {
                height = getDisplayHeight() - Utils.dpToPixels(30.0);
            }
        } else if(Utils.isShortScreen()) {
            height = getDisplayHeight() - Utils.dpToPixels(30.0);
        }

        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both a touch outside the dialog and back close it, and both go through onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    /**
     * Rows are the GameItems held in the inherited items list; favesOnly chooses which enabled
     * flag filters them.
     */
    class GameListAdapter extends AbsBaseAdapter {
        boolean favesOnly;

        public GameListAdapter(boolean favesOnly) {
            super();

            setFavesOnly(favesOnly);
        }

        @Override
        public String getName() {
            return "GameListAdapter";
        }

        /**
         * Returns the index of the first row with a matching type, or 0 if none matches. With rows
         * of types 3, 7 and 9, asking for 7 gives 1 and asking for 5 gives 0.
         */
        public int findPositionOfGame(int gameType) {
            for(int i = 0; i < items.size(); i++) {
                if(((GameItem) items.get(i)).getType() == gameType) {
                    return i;
                }
            }

            return 0;
        }

        public void reloadGames() {
            // Starts from an empty list on every call, so repeated reloads never duplicate rows.
            clearItems();

            int count = GameListCache.getInstance().getCount();

            for(int i = 0; i < count; i++) {
                final GameItem item = GameListCache.getInstance().getItemAt(i);
                // Types that Game does not know are skipped in both modes. In favorites mode only
                // isEnabledFavorite is checked, and isEnabled is not consulted.
                if(Game.isKnownGameType(item.getType())) {
                    if(favesOnly) {
                        if(item.isEnabledFavorite()) {
                            items.add(item);
                        }
                    } else if(item.isEnabled()) {
                        items.add(item);
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if(item instanceof AdapterItem) {
                convertView = ((AdapterItem) item).createView(convertView, parent);
                // Every AdapterItem row gets the shared click listener; startGame acts only when
                // the row's tag is a GameItem.
                convertView.setOnClickListener(itemClickListener);
            } else {
                convertView = super.getView(position, convertView, parent);
            }
            return convertView;
        }

        /**
         * The constructor calls this too, so the rows are filled as soon as the adapter exists.
         */
        public void setFavesOnly(boolean favesOnly) {
            this.favesOnly = favesOnly;

            reloadGames();
        }
    }
}
