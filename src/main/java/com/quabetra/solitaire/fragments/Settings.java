/*
 * Shows the settings screen as a bottom-sheet dialog. It builds a list of rows from the active
 * game's own settings and then adds fixed app-wide sections; each row is an AdapterItem that
 * inflates its own view and writes changes to preferences at once. Switch toggles and row taps go
 * through two shared listeners that find the setting from the view's tag. Sync toggles and account
 * deletion ask for confirmation through Message dialogs, and the answers come back through
 * onButtonClicked. Flags set while the dialog is open are acted on in onDismiss, which also
 * unregisters the broadcast receiver that onCreateView registered.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.applovin.sdk.AppLovinSdk;
import com.safedk.android.utils.Logger;
import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.IValidation;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.adapters.AbsBaseAdapter;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.AdsHelper;
import com.quabetra.solitaire.helper.EmailIntentBuilder;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.ShareHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.CreateAccount;
import com.quabetra.solitaire.server.RemoveAllSolitaireStats;
import com.quabetra.solitaire.server.ServerBase;

import com.quabetra.solitaire.R;

import java.util.ArrayList;

public class Settings extends BaseDialogFragment<Settings.SettingsListener> implements PlayerName.PlayerNameChangedListener, Message.MessageButtonListener {
    /**
     * Request ids passed to Message.newInstance and returned as requestID in onButtonClicked, so
     * each answer can be matched to the dialog that asked.
     */
    private static final int MSG_DISABLE_SYNC = 100;
    private static final int MSG_ENABLE_SYNC = 101;
    private static final int MSG_CONFIRM_DELETE_ACCOUNT = 102;

    /**
     * Created in onCreateView and filled by populate in onResume; it is null before the view
     * exists, which is why onResume and the receiver check it.
     */
    private SettingsAdapter mAdapter;
    /**
     * Set only when the user confirms turning sync on; onDismiss then calls the listener's
     * onSettingsChanged.
     */
    private boolean mSettingsChanged = false;
    /**
     * Set when the user confirms turning sync off; onDismiss removes server stats only if sync was
     * also on when the dialog opened.
     */
    private boolean mRemoveStats = false;
    /**
     * Read once, when this fragment instance is constructed, so it keeps the sync state from
     * before any toggling in this dialog.
     */
    private boolean mSyncEnabledAtOpen = Preferences.isSyncStatsEnabled();
    /**
     * Set by the background colour row just before it dismisses the dialog; onDismiss then calls
     * onBackgroundRequested and skips the popup_closed broadcast.
     */
    private boolean mBackgroundRequested = false;

    /**
     * Callbacks the host gets from onDismiss; the base class's listener field is cast to this type
     * there.
     */
    public interface SettingsListener {
        void onBackgroundRequested();
        void onSettingsChanged();
    }

    /**
     * One listener shared by every BooleanItem switch; onSettingChanged uses the switch's tag to
     * find which item fired.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedListener = (buttonView, isChecked) -> onSettingChanged(buttonView, isChecked);
    /**
     * One listener shared by DialogItem and ButtonItem rows; onItemClicked chooses the action from
     * the row's string tag.
     */
    private final View.OnClickListener mClickListener = view -> onItemClicked(view);

    /**
     * Fills the playername, validationcode and version placeholders in the delete-account
     * template, then opens an email composer with the fixed support address and subject. Runs only
     * after the user picks button 2 in the delete-account confirmation.
     */
    private void sendSupportEmail() {
        String body = getString(R.string.delete_account_body).replace("{playername}", Utils.getUserName())
                .replace("{validationcode}", Utils.getPassword())
                .replace("{version}", Utils.getVersionName());

        EmailIntentBuilder.create(requireActivity())
                .addTo("support@mail.example")
                .setSubject(getString(R.string.delete_account_subject))
                .setBody(body)
                .send();
    }

    /**
     * Returns false at the first item that implements IValidation and reports itself invalid.
     * Items without IValidation count as valid, so an empty list passes. Both the Done button and
     * the back key use this to keep the dialog open.
     */
    private boolean allSettingsValid() {
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            Object object = mAdapter.getItem(i);
            if (object instanceof IValidation) {
                if (!((IValidation)object).isValid())
                    return false;
            }
        }

        return true;
    }

    /**
     * Switch row backed by a boolean preference; the stored value, or the default when none is
     * stored, is read again on every bind.
     */
    class BooleanItem implements AdapterItem {
        private final String settingName;
        private final String label;
        private final boolean defaultValue;

        BooleanItem(String name, String label, boolean defaultValue) {
            settingName = name;
            this.label = label;
            this.defaultValue = defaultValue;
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            // The list mixes layouts, so a recycled view is reused only if its id marks it as a
            // boolean row. The checked listener is attached once, when the view is inflated.
            if (view == null || view.getId() != R.id.boolean_item) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_bool, null);
                view.setId(R.id.boolean_item);
                ((TextView)view.findViewById(R.id.text)).setTypeface(FontHelper.getRegularTypeface());
                ((SwitchCompat)view.findViewById(R.id.account_switch)).setOnCheckedChangeListener(mCheckedListener);
            }

            SwitchCompat check = view.findViewById(R.id.account_switch);
            // The tag is set before setChecked so that any listener call caused by binding goes to
            // this item and not to the item the recycled view last showed.
            check.setTag(this);
            check.setChecked(Utils.getBooleanPreference(settingName, defaultValue));
            ((TextView)view.findViewById(R.id.text)).setText(label);
            return view;
        }

        /**
         * Writes only when the value differs from the stored or default value. A switch being
         * rebound to its own stored state therefore writes nothing, and a value equal to an unset
         * default is never saved.
         */
        void setValue(boolean value) {
            boolean oldValue = Utils.getBooleanPreference(settingName, defaultValue);
            if (oldValue != value) {
                Preferences.saveBooleanSetting(settingName, value);
            }
        }
    }

    /**
     * Seek-bar row backed by an int preference, with progress from 0 to max.
     */
    class IntegerItem implements AdapterItem {
        private final String settingName;
        private final int defaultValue;
        private final int max;
        /**
         * Not final because the hint-delay and corner-radius rows rewrite their label to show the
         * current value while the bar moves.
         */
        private String label;

        IntegerItem(String name, String label, int defaultValue, int maxValue) {
            settingName = name;
            this.label = label;
            this.defaultValue = defaultValue;
            this.max = maxValue;

            // For these two keys the label passed in is replaced by one that shows the stored
            // value. For example, if getHintDelay returns 5, the label is the settings_hint_delay
            // string with {delay} replaced by 5.
            if (settingName.equals("prefHintDelay")) {
                String delay = Integer.toString(Preferences.getHintDelay());
                this.label = getString(R.string.settings_hint_delay).replace("{delay}", delay);
            } else if (settingName.equals("prefCardCornerRadius")) {
                int value = Preferences.getCardCornerRadius();
                this.label = "Card Corner Radius: " + value;
            }
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            // Reuse depends on the integer_item id, as with boolean rows. The seek-bar listener is
            // created once per inflated view and finds its item through a tag, so it follows
            // whichever item the view is later bound to.
            if (view == null || view.getId() != R.id.integer_item) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_int, null);
                view.setId(R.id.integer_item);
                ((TextView)view.findViewById(R.id.text)).setTypeface(FontHelper.getRegularTypeface());

                SeekBar seekBar = view.findViewById(R.id.seekbar);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Runs on every progress change, including those caused by setProgress
                        // during binding, because fromUser is not checked; the equality test in
                        // saveValue stops those from rewriting the stored value.
                        IntegerItem item = (IntegerItem) seekBar.getTag(R.id.integer_item);
                        item.saveValue(progress);

                        if (item.settingName.equals("prefHintDelay")) {
                            // Progress 0 shows the hint-off text. Any other value rebuilds the
                            // label from getHintDelay, read after the save, so it shows what was
                            // stored and not the raw progress.
                            if (progress == 0)
                                item.label = getString(R.string.settings_hint_off);
                            else {
                                String delay = Integer.toString(Preferences.getHintDelay());
                                item.label = getString(R.string.settings_hint_delay).replace("{delay}", delay);
                            }
                            // The seek bar's plain tag holds its row view and is used to reach the
                            // label; it is null during the very first bind, when this callback can
                            // fire before createView sets it.
                            View p = (View) seekBar.getTag();
                            if (p != null) {
                                TextView text = p.findViewById(R.id.text);
                                text.setText(item.label);
                            }
                        } else if (item.settingName.equals("prefCardCornerRadius")) {
                            item.label = "Card Corner Radius: " + Preferences.getCardCornerRadius();
                            View p = (View) seekBar.getTag();
                            if (p != null) {
                                TextView text = p.findViewById(R.id.text);
                                text.setText(item.label);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        IntegerItem item = (IntegerItem) seekBar.getTag(R.id.integer_item);
                        // Plays a sample sound only on the sound-level row, and only once when the
                        // finger lifts, not on every progress step.
                        if (item.settingName.equals("prefSoundLevel")) {
                            Utils.playSound(R.raw.card_fixater);
                        }
                    }
                });
            }

            ((TextView)view.findViewById(R.id.text)).setText(label);
            SeekBar seekBar = view.findViewById(R.id.seekbar);
            // Item tag and max are set before setProgress so that progress callbacks raised by
            // binding resolve to this item; the row-view tag is set last.
            seekBar.setTag(R.id.integer_item, this);
            seekBar.setMax(max);
            seekBar.setProgress(Utils.getIntPreference(settingName, defaultValue));
            seekBar.setTag(view);
            return view;
        }

        void saveValue(int value) {
            int oldValue = Utils.getIntPreference(settingName, defaultValue);
            if (oldValue != value) {
                Preferences.saveIntSetting(settingName, value);
            }
        }
    }

    /**
     * Blank separator row; its view is inflated once, cached, and returned on every bind, and the
     * recycled view is ignored.
     */
    static class SpacerItem implements AdapterItem {
        private View content;

        @Override
        public View createView(View view, ViewGroup parent) {
            if (content == null) {
                content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_spacer, null);
            }

            return content;
        }
    }

    /**
     * Bold section title; the view is inflated and given its text once, then reused on every bind.
     */
    static class SectionItem implements AdapterItem {
        private final String title;
        private View content;

        SectionItem(String title) {
            this.title = title;
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            if (content == null) {
                content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_section, null);
                TextView text = content.findViewById(R.id.text);
                text.setTypeface(FontHelper.getBoldTypeface());
                text.setText(title);
            }

            return content;
        }
    }

    /**
     * Medium-weight header for a group inside a section; cached in the same way as SectionItem.
     */
    static class HeaderItem implements AdapterItem {
        private final String title;
        private View content;

        HeaderItem(String title) {
            this.title = title;
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            if (content == null) {
                content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_header, null);
                TextView text = content.findViewById(R.id.text);
                text.setTypeface(FontHelper.getMediumTypeface());
                text.setText(title);
            }

            return content;
        }
    }

    /**
     * Tappable row whose key is also the click tag that onItemClicked dispatches on.
     */
    class DialogItem implements AdapterItem {
        private final String key;
        private final String label;

        DialogItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            if (view == null || view.getId() != R.id.dialog_item) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_dialog, null);
                view.setId(R.id.dialog_item);
                ((TextView)view.findViewById(R.id.text)).setTypeface(FontHelper.getRegularTypeface());
                view.setOnClickListener(mClickListener);
            }
            // The tag is the key onItemClicked dispatches on. It is set on every bind.
            view.setTag(key);

            String value = label;
            // The winning-deals row shows the current percentage in place of its label. A value of
            // 100 and a value of 0 each use a fixed string; any other value, such as 40, shows
            // "40% " followed by the suffix string.
            if (key.equals("prefAllWinningDeals")) {
                int percent = Preferences.getWinningDealPercentage();
                if (percent == 100)
                    value = getString(R.string.all_winning_deals);
                else if (percent == 0)
                    value = getString(R.string.no_winning_deals);
                else
                    value = percent + "% " + getString(R.string.winning_deals_suffix);
            }

            ((TextView)view.findViewById(R.id.text)).setText(value);
            return view;
        }
    }

    /**
     * Button row inflated once per item and cached. Its tag is set only at inflation because the
     * key never changes.
     */
    class ButtonItem implements AdapterItem {
        private final String key;
        private final String label;
        private View rootView;

        ButtonItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            if (rootView == null) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_button, null);
                ((TextView)rootView.findViewById(R.id.text)).setTypeface(FontHelper.getRegularTypeface());
                rootView.setOnClickListener(mClickListener);
                rootView.setTag(key);
            }

            TextView text = rootView.findViewById(R.id.text);
            text.setText(label);
            return rootView;
        }
    }

    /**
     * Row with the server-sync switch. When ignoreChanges is true, changes made from code save the
     * preference but do not open a confirmation dialog.
     */
    class AccountItem implements AdapterItem {
        private View rootView;
        boolean ignoreChanges;

        @Override
        public View createView(View view, ViewGroup parent) {
            if (rootView == null) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_account, null);
                // The info icon logs an analytics event and opens the player account info popup.
                rootView.findViewById(R.id.info).setOnClickListener(view13 -> onInfoClicked(view13));

                TextView text = rootView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getRegularTypeface());

                SwitchCompat syncWithServer = rootView.findViewById(R.id.account_switch);
                // The switch is set from the preference before its listener is attached, so this
                // first setChecked opens no dialog.
                syncWithServer.setChecked(Preferences.isSyncStatsEnabled());
                syncWithServer.setOnCheckedChangeListener((buttonView, isChecked) -> onSyncChanged(buttonView, isChecked));
            }

            return rootView;
        }

        private void onInfoClicked(View view) {
            QuabetraApp.logAnalyticsEvent("settingsPlayerAccountInfo", null);
            new PlayerAccountInfo().show(requireActivity().getSupportFragmentManager(), "popup");
        }

        /**
         * Saves the preference at once on every toggle, before the user confirms. If the user then
         * says no, onButtonClicked calls setSyncChecked to flip the switch back, which runs this
         * method again and saves the restored value with the dialog suppressed.
         */
        private void onSyncChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveBooleanSetting("prefSyncStatsEnabled", isChecked);
            if (!ignoreChanges) {
                if (!isChecked) {
                    // Dialog height is 280dp on phones and 360dp on tablets for disabling; the
                    // enabling branch uses 380dp on tablets.
                    int height = Utils.dpToPixels(280);
                    if (Utils.isTablet())
                        height = Utils.dpToPixels(360);

                    Message message = Message.newInstance(MSG_DISABLE_SYNC);
                    Bundle args = message.getArguments();
                    // The dialog is shown only when Message supplied an arguments bundle; without
                    // one, the toggle still stands and no confirmation is asked.
                    if (args != null) {
                        args.putString("message", getString(R.string.disable_sync_msg));
                        args.putString("title", getString(R.string.disable_sync_title));
                        args.putString("button1-text", getString(R.string.buttonYes));
                        args.putString("button2-text", getString(R.string.buttonNo));
                        args.putInt("height", height);
                        // Setting the target fragment lets Message send onButtonClicked with this
                        // request id back to this dialog.
                        message.setTargetFragment(Settings.this, 0);
                        message.show(requireActivity().getSupportFragmentManager(), "message");
                    }
                } else {
                    int height = Utils.dpToPixels(280);
                    if (Utils.isTablet())
                        height = Utils.dpToPixels(380);

                    Message message = Message.newInstance(MSG_ENABLE_SYNC);
                    Bundle args = message.getArguments();
                    if (args != null) {
                        args.putString("message", getString(R.string.enable_sync_msg));
                        args.putString("title", getString(R.string.enable_sync_title));
                        args.putString("button1-text", getString(R.string.buttonYes));
                        args.putString("button2-text", getString(R.string.buttonNo));
                        args.putInt("height", height);
                        message.setTargetFragment(Settings.this, 0);
                        message.show(requireActivity().getSupportFragmentManager(), "message");
                    }
                }
            }
        }

        /**
         * Raises ignoreChanges around setChecked so the onSyncChanged call it causes only saves
         * the preference. If rootView has not been inflated yet, findViewById throws; the
         * exception is printed and swallowed.
         */
        public void setSyncChecked(Boolean value) {
            try {
                Debugging.logDebug("Settings", "enableSwitch(), checked=" + value);
                ignoreChanges = true;
                SwitchCompat syncWithServer = rootView.findViewById(R.id.account_switch);
                syncWithServer.setChecked(value);
                ignoreChanges = false;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Player name row. On every bind it shows the user name when sync is enabled and a fixed "off"
     * text otherwise.
     */
    class PlayerItem implements AdapterItem {
        private View rootView;

        @Override
        public View createView(View view, ViewGroup parent) {
            if (rootView == null) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_player, null);

                TextView text = rootView.findViewById(R.id.text);
                text.setTypeface(FontHelper.getRegularTypeface());

                TextView name = rootView.findViewById(R.id.name);
                name.setTypeface(FontHelper.getRegularTypeface());

                rootView.setOnClickListener(view1 -> onPlayerClicked(view1));
            }

            TextView name = rootView.findViewById(R.id.name);
            if (Preferences.isSyncStatsEnabled()) {
                name.setText(Utils.getUserName());
            } else
                name.setText(R.string.player_name_off);

            return rootView;
        }

        /**
         * Taps do nothing while sync is off. Otherwise it opens PlayerName with this dialog as
         * target so onPlayerNameChanged can update the row, and any exception is logged.
         */
        private void onPlayerClicked(View view) {
            if (!Preferences.isSyncStatsEnabled()) {
                return;
            }

            try {
                PlayerName fragment = new PlayerName();
                fragment.setTargetFragment(Settings.this, 0);
                fragment.show(requireActivity().getSupportFragmentManager(), "popup");
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }

        /**
         * Does nothing until the row has been bound at least once.
         */
        public void setPlayerName(String playerName) {
            if (rootView != null) {
                TextView view = rootView.findViewById(R.id.name);
                view.setText(playerName);
            }
        }
    }

    /**
     * Entry into the account-safeguard flow; the step it opens depends on the stored email state.
     */
    class SafeguardItem implements AdapterItem {
        private View rootView;

        @Override
        public View createView(View view, ViewGroup parent) {
            if (rootView == null) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_button, null);
                TextView text = rootView.findViewById(R.id.text);
                text.setText(R.string.settings_safeguard);
                text.setTypeface(FontHelper.getRegularTypeface());
                rootView.setOnClickListener(view1 -> onClicked(view1));
            }

            return rootView;
        }

        private void onClicked(View view) {
            if (!Preferences.isSyncStatsEnabled()) {
                return;
            }

            // A pending email comes first and opens step 2. Otherwise a confirmed email opens the
            // connected screen, and with neither it opens step 1. Nothing opens while sync is off.
            if (!TextUtils.isEmpty(Preferences.getPendingEmail())) {
                new SafeguardStep2().show(requireActivity().getSupportFragmentManager(), "popup");
            } else if (!TextUtils.isEmpty(Preferences.getPlayerEmail())) {
                new SafeguardConnected().show(requireActivity().getSupportFragmentManager(), "popup");
            } else {
                new SafeguardStep1().show(requireActivity().getSupportFragmentManager(), "popup");
            }
        }
    }

    /**
     * Builds the version text once, on first bind, from the version name and code, and reuses it
     * afterwards.
     */
    static class VersionItem implements AdapterItem {
        private View rootView;

        @Override
        public View createView(View view, ViewGroup parent) {
            if (rootView == null) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_version, null);
                String version = "Version " + Utils.getVersionName() + " (" + Utils.getVersionCode() + ")";
                TextView text = rootView.findViewById(R.id.text);
                text.setText(version);
            }

            return rootView;
        }
    }

    /**
     * Adapter over the inherited items list; getView hands drawing to each AdapterItem.
     */
    class SettingsAdapter extends AbsBaseAdapter {
        @Override
        public String getName() {
            return "EditListAdapter";
        }

        /**
         * Linear scan that returns the first AccountItem, or null if the list has none; populate
         * adds one per rebuild.
         */
        public AccountItem findAccountItem() {
            for (Object item : items) {
                if (item instanceof AccountItem)
                    return (AccountItem) item;
            }
            return null;
        }

        /**
         * Same scan for the PlayerItem; onPlayerNameChanged checks the result for null.
         */
        public PlayerItem findPlayerItem() {
            for (Object item : items) {
                if (item instanceof PlayerItem)
                    return (PlayerItem) item;
            }
            return null;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object obj = getItem(position);
            if (obj instanceof AdapterItem)
                return ((AdapterItem)obj).createView(view, parent);

            return super.getView(position, view, parent);
        }

        /**
         * Clears and rebuilds every row, so each call creates new item instances with empty view
         * caches. Rows are added in order: the game's section (only if it has settings), then
         * account, graphics and sounds, hints, match play, display, other options, and the version
         * row.
         */
        public void populate() {
            clearItems();
            Game game = GameCache.getInstance().getActiveGame();
            if (game != null) {
                ArrayList<SettingItem> settings = game.getSettings();
                if (settings.size() > 0) {
                    items.add(new SectionItem(game.getTitle()));

                    for (SettingItem setting : settings) {
                        // Unknown type strings are skipped. Integer defaults must parse as int, or
                        // parseInt throws out of populate. Boolean defaults are true only for the
                        // exact string "true".
                        switch (setting.type) {
                            case "dialog":
                                items.add(new DialogItem(setting.key, setting.label));
                                break;
                            case "boolean":
                                items.add(new BooleanItem(setting.key, setting.label, "true".equals(setting.defaultValue)));
                                break;
                            case "integer":
                                items.add(new IntegerItem(setting.key, setting.label, Integer.parseInt(setting.defaultValue), setting.maxValue));
                                break;
                            case "custom":
                                // Custom rows are added exactly as the game supplies them.
                                items.add(setting.customItem);
                                break;
                        }
                    }

                    items.add(new SpacerItem());
                }
            }

            items.add(new SectionItem(getString(R.string.settings_account)));
            items.add(new AccountItem());
            items.add(new PlayerItem());
            items.add(new SafeguardItem());

            items.add(new HeaderItem("Graphics and Sounds"));
            items.add(new ButtonItem("cardFace", "Card Face"));
            items.add(new ButtonItem("cardBack", "Card Back"));
            items.add(new DialogItem("prefBackgroundColor", getString(R.string.settings_background)));
            items.add(new IntegerItem("prefCardSpeed", getString(R.string.settings_card_speed), 50, 100));
            items.add(new IntegerItem("prefSoundLevel", getString(R.string.settings_volume), 75, 100));
            items.add(new BooleanItem("prefDealAnimation", getString(R.string.settings_deal_anim), true));
            items.add(new BooleanItem("prefWinningAnimation", getString(R.string.settings_win_anim), true));
            items.add(new BooleanItem("prefWinningSounds", getString(R.string.settings_win_sounds), true));
            items.add(new BooleanItem("prefIllegalMoveAnim", getString(R.string.settings_illegal_anim), true));
            items.add(new BooleanItem("prefIllegalMoveSound", getString(R.string.settings_illegal_sound), true));

            items.add(new HeaderItem(getString(R.string.settings_hints)));
            items.add(new DialogItem("prefAllWinningDeals", getString(R.string.settings_winning_deals)));
            items.add(new IntegerItem("prefHintDelay", "Hint Delay:", 17, 100));
            items.add(new BooleanItem("prefAutoplayHint", getString(R.string.settings_autoplay_hint), true));
            items.add(new BooleanItem("prefDealPreview", "Deal Preview Popup", true));
            items.add(new BooleanItem("prefAutoplayToWin", getString(R.string.settings_autoplay_win), false));
            items.add(new BooleanItem("prefStreakProtector", getString(R.string.settings_streak), true));

            items.add(new HeaderItem(getString(R.string.match_play)));
            items.add(new BooleanItem("prefMatchPlayEnabled", getString(R.string.match_play), false));

            items.add(new HeaderItem(getString(R.string.settings_display)));
            items.add(new BooleanItem("prefStatusBar", getString(R.string.settings_status_bar), false));
            items.add(new BooleanItem("prefReverseLayout", "Left Handed Layout", false));
            items.add(new BooleanItem("prefPinchToZoom", getString(R.string.settings_pinch), false));
            items.add(new BooleanItem("prefLongPressHidesToolbar", getString(R.string.settings_long_press), false));
            items.add(new BooleanItem("prefLockOrientation", getString(R.string.settings_lock), false));
            items.add(new BooleanItem("prefShowScore", getString(R.string.settings_score), true));
            items.add(new BooleanItem("prefShowTime", getString(R.string.settings_time), true));
            items.add(new BooleanItem("prefShowMoves", getString(R.string.settings_moves), true));
            items.add(new BooleanItem("prefShowStock", getString(R.string.settings_stock), false));
            items.add(new BooleanItem("prefShowIconLabels", getString(R.string.settings_icon_labels), true));
            items.add(new BooleanItem("prefSwapUndoAndRules", getString(R.string.settings_swap), false));

            items.add(new SpacerItem());
            items.add(new SectionItem("Other Options"));

            items.add(new ButtonItem("shareThisApp", getString(R.string.settings_share)));
            items.add(new ButtonItem("privacyPolicy", getString(R.string.settings_privacy)));

            // The privacy options row appears only when an ads helper exists and reports that the
            // options are required.
            AdsHelper ads = AdsHelper.Companion.getInstance();
            if (ads != null && ads.isPrivacyOptionsRequired()) {
                items.add(new ButtonItem("privacyOptions", "Privacy Options"));
            }

            // The remove-ads row is hidden for full-version and no-ads installs.
            if (!QuabetraApp.isFullVersion() && !QuabetraApp.isNoAds()) {
                items.add(new ButtonItem("removeAds", getString(R.string.settings_remove_ads)));
            }

            items.add(new ButtonItem("tapToRate", getString(R.string.settings_rate)));
            items.add(new ButtonItem("contactUs", "Contact Us"));

            // The delete-account row appears only when both the validation code and the user name
            // are non-empty, because the support email includes both.
            if (!TextUtils.isEmpty(Utils.getPassword()) && !TextUtils.isEmpty(Utils.getUserName())) {
                items.add(new ButtonItem("deleteAccount", "Delete My Account"));
            }

            items.add(new SpacerItem());
            items.add(new VersionItem());

            notifyDataSetChanged();
        }
    }

    /**
     * Called for every bound boolean switch, including setChecked during binding. The tag gives
     * the BooleanItem, and the status bar setting also changes immersive mode at once.
     */
    private void onSettingChanged(CompoundButton buttonView, boolean isChecked) {
        Object object = buttonView.getTag();
        if (object instanceof BooleanItem) {
            BooleanItem item = (BooleanItem) object;
            item.setValue(isChecked);

            if (item.settingName.equals("prefStatusBar"))
                setImmersive(Preferences.isStatusBar());
        }
    }

    /**
     * Logs the call through Logger and then starts the activity from the given fragment; a null
     * intent returns without doing anything.
     */
    public static void startActivityFromFragment(androidx.fragment.app.Fragment safedk_this, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        safedk_this.startActivity(intent);
    }

    /**
     * Chooses the action from the row's string tag. Any exception is logged, so a failure such as
     * no app being able to handle a view intent does not crash the dialog.
     */
    private void onItemClicked(View view) {
        try {
            if ("sendLogs".equals(view.getTag())) {
                Utils.sendLogs(getActivity());
            } else if ("tapToRate".equals(view.getTag())) {
                QuabetraApp.logAnalyticsEvent("ratingDialogDisplayed", null);

                // The store link is built from the package name; full-version installs use a
                // different store's web URL.
                String uri = "market://details?id=" + requireActivity().getPackageName();
                if (QuabetraApp.isFullVersion()) {
                    uri = "http://www.amazon.com/gp/mas/dl/android?p=" + requireActivity().getPackageName();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivityFromFragment(Settings.this, intent);
                // The rated flag is set as soon as the store intent is started, whether or not the
                // user actually rates.
                Utils.setBooleanPreference("prefRatedApp", true);
            } else if ("privacyPolicy".equals(view.getTag())) {
                QuabetraApp.logAnalyticsEvent("clickedPrivacyPolicy", null);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cardapps.example/legalese.html"));
                startActivityFromFragment(Settings.this, intent);
            } else if ("contactUs".equals(view.getTag())) {
                QuabetraApp.logAnalyticsEvent("clickedContactUs", null);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cardapps.example/contact.html"));
                startActivityFromFragment(Settings.this, intent);
            } else if ("shareThisApp".equals(view.getTag())) {
                QuabetraApp.logAnalyticsEvent("clickedShareThisApp", null);
                ShareHelper.showShareDialog(requireActivity());
            } else if ("removeAds".equals(view.getTag())) {
                QuabetraApp.logAnalyticsEvent("clickedRemoveAds", null);
                // Purchasing starts by broadcast, and another component handles it outside this
                // dialog.
                Intent intent = new Intent("com.quabetra.solitaire.start_iap");
                requireActivity().sendBroadcast(intent);
            } else if ("prefBackgroundColor".equals(view.getTag())) {
                // Background selection happens in the host after this dialog closes; onDismiss
                // reads the flag.
                mBackgroundRequested = true;
                dismissAllowingStateLoss();
            } else if ("prefAllWinningDeals".equals(view.getTag())) {
                new WinningDealPref().show(requireActivity().getSupportFragmentManager(), "winningdeals");
            } else if ("cardFace".equals(view.getTag())) {
                new SelectCardFace().show(requireActivity().getSupportFragmentManager(), "cardface");
            } else if ("cardBack".equals(view.getTag())) {
                new SelectCardBack().show(requireActivity().getSupportFragmentManager(), "cardback");
            } else if ("mediationDebugger".equals(view.getTag())) {
                AppLovinSdk.getInstance(requireActivity()).showMediationDebugger();
            } else if ("privacyOptions".equals(view.getTag())) {
                AdsHelper.Companion.getInstance().showPrivacyOptionsForm();
            } else if ("resetConsent".equals(view.getTag())) {
                AdsHelper.Companion.getInstance().resetConsent();
            } else if ("deleteAccount".equals(view.getTag())) {
                Message message = Message.newInstance(MSG_CONFIRM_DELETE_ACCOUNT);
                Bundle args = message.getArguments();
                if (args != null) {
                    int height = Utils.dpToPixels(220);
                    if (Utils.isTablet())
                        height = Utils.dpToPixels(320);

                    args.putString("message", getString(R.string.delete_account_msg));
                    args.putString("title", getString(R.string.delete_account_title));
                    // In this dialog button 1 cancels and button 2 sends. The sync dialogs use
                    // button 1 for yes, so onButtonClicked checks button 2 for this request id.
                    args.putString("button1-text", getString(R.string.delete_account_cancel));
                    args.putString("button2-text", getString(R.string.delete_account_send));
                    args.putInt("height", height);
                    message.setTargetFragment(Settings.this, 0);
                    message.show(requireActivity().getSupportFragmentManager(), "deleteAccount");
                }
            }
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    }

    /**
     * Closes only when every validating item passes; otherwise the tap is ignored.
     */
    private void onDoneClicked(View view) {
        if (allSettingsValid()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the list when a broadcast reports a change to the card back or the winning-deal
     * percentage, so rows that show those values are current. Registered in onCreateView and
     * unregistered in onDismiss.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String key = intent.getStringExtra("setting-name");
                if ("prefCardBack".equals(key) || "prefAllWinningDeals".equals(key)) {
                    if (mAdapter != null)
                        mAdapter.populate();
                }
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }
    };

    /**
     * Returning true consumes the back key while any setting is invalid, which stops the cancel.
     * This test applies to both key-down and key-up events.
     */
    private boolean onBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return (keyCode == KeyEvent.KEYCODE_BACK) && !allSettingsValid();
    }

    /**
     * For both sync dialogs button 1 means yes. Confirming keeps the preference that onSyncChanged
     * already saved and redraws rows, such as the player name, that depend on sync. Declining
     * flips the switch back without asking again.
     */
    @Override
    public void onButtonClicked(int requestID, int button) {
        switch (requestID) {
            case MSG_ENABLE_SYNC:
                if (button == 1) {
                    mAdapter.notifyDataSetChanged();
                    mSettingsChanged = true;
                } else {
                    AccountItem item = mAdapter.findAccountItem();
                    item.setSyncChecked(false);
                }
                break;
            // Confirmed disabling only sets a flag; the server stats are removed later, in
            // onDismiss.
            case MSG_DISABLE_SYNC:
                if (button == 1) {
                    mAdapter.notifyDataSetChanged();
                    mRemoveStats = true;
                } else {
                    AccountItem item = mAdapter.findAccountItem();
                    item.setSyncChecked(true);
                }
                break;
            case MSG_CONFIRM_DELETE_ACCOUNT:
                if (button == 2) {
                    sendSupportEmail();
                }
                break;
        }
    }

    /**
     * Called by PlayerName through the target fragment; updates the row in place without
     * rebuilding the list.
     */
    @Override
    public void onPlayerNameChanged(String playerName) {
        PlayerItem item = mAdapter.findPlayerItem();
        if (item != null) {
            item.setPlayerName(playerName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings, container);
        TextView done = view.findViewById(R.id.btnDone);
        done.setTypeface(FontHelper.getMediumTypeface());
        done.setOnClickListener(view1 -> onDoneClicked(view1));

        ((TextView)view.findViewById(R.id.title)).setTypeface(FontHelper.getBoldTypeface());

        ListView listView = view.findViewById(R.id.list);
        listView.setClipChildren(false);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // The adapter starts empty; onResume, which runs after view creation, fills it by calling
        // populate.
        mAdapter = new SettingsAdapter();
        mAdapter.attachListView(listView);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quabetra.spider.settings_changed");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app are delivered to it; older versions use the call without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            requireActivity().registerReceiver(receiver, filter);

        // Sends every key event to onBackKey, which keeps the dialog open while settings are
        // invalid.
        requireDialog().setOnKeyListener((dialogInterface, keyCode, keyEvent) ->
                onBackKey(dialogInterface, keyCode, keyEvent));

        // The response handler only redraws the rows that already exist. Rows that populate adds
        // depending on account data, such as delete account, appear only on the next rebuild.
        if (TextUtils.isEmpty(Utils.getPassword())) {
            // no validation code yet: ask the server to create the account
            RunnableHelper.runSafely(new CreateAccount(new SimpleHttpListener() {
                @Override
                public void onResponse(ServerBase action, int statusCode) {
                    // refresh the list
                    mAdapter.notifyDataSetChanged();
                }
            }));
        }

        // Registers this dialog as the current popup; onDismiss clears it.
        Utils.setCurrentPopup(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Order of work: clear the current popup, unregister the receiver and send popup_closed
        // while an activity is still attached, then run the listener callbacks, then remove stats
        // if needed.
        Utils.setCurrentPopup(null);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);

            // popup_closed is not sent when the background was requested, because in that case the
            // host's onBackgroundRequested callback handles the close.
            if (!mBackgroundRequested)
                getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.popup_closed"));
        }

        if (mBackgroundRequested && listener != null) {
            ((SettingsListener) listener).onBackgroundRequested();
        }

        if (mSettingsChanged && listener != null) {
            ((SettingsListener) listener).onSettingsChanged();
        }

        // Stats are removed only when the user confirmed disabling sync and sync was on when the
        // dialog opened; turning sync on and off again in one session removes nothing.
        if (mRemoveStats && mSyncEnabledAtOpen) {
            RunnableHelper.runSafely(new RemoveAllSolitaireStats(null));
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debugging.logDebug("Settings", "onResume(), mSyncEnabled=" + mSyncEnabledAtOpen);
        if (mAdapter != null)
            mAdapter.populate();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dlg = getDialog();

        // Applies the sheet animation style to the dialog window.
        dlg.getWindow().getAttributes().windowAnimations = R.style.SheetAnimation;

        // Width is 320dp on phones and 480dp on tablets; height starts from the full display
        // height and is reduced below.
        int dialogWidth = Utils.dpToPixels(320);
        int dialogHeight = getDisplayHeight();

        // 24dp is taken off the display height when there is a status bar, and another 24dp on
        // tablets that need the extra inset. For example, with a display height of 1000px at
        // density 2.0, a tablet with both conditions gets 1000 - 48 - 48 = 904px.
        if (Preferences.isStatusBar()) {
            dialogHeight -= Utils.dpToPixels(24);
        }

        if (Utils.isTablet()) {
            dialogWidth = Utils.dpToPixels(480);

            if (Utils.isLandscape() && Preferences.isStatusBar())
                dialogHeight -= Utils.dpToPixels(24);
        }

        // Pins the window to the bottom edge with a transparent background so the layout supplies
        // the visible sheet.
        dlg.getWindow().setGravity(Gravity.BOTTOM);
        dlg.getWindow().setLayout(dialogWidth, dialogHeight);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Taps outside do not close the sheet, but back can, subject to onBackKey.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(true);
    }
}
