/*
 * Turns results from the system speech recognizer into app actions. A caller gets a recognition
 * intent from getSpeechIntent, launches it, and forwards the result to OnActivityResult with
 * request code 100. Each returned phrase is tried in turn by handleCommand until one is handled;
 * otherwise the first listener is told nothing was recognized. Phrases are matched against
 * localized strings loaded when the singleton is built. Actions run either through the first
 * registered SpeechRecognitionListener or directly through PlaybackServiceHelper. The last matched
 * Command, the raw results and a stop flag stay available for callers to read afterwards.
 */
package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Command name: Play
 * Command description:
 * Play a show.
 * ***
 * Command name: Live
 * Command description:
 * Play live radio.
 * ***
 * Command name: Next
 * Command description:
 * Play next show.
 * ***
 * Command name: Previous
 * Command description:
 * Play previous show.
 * ***
 * Command name: Open
 * Command description:
 * Open a page.
 * ***
 * Command name: Close
 * Command description:
 * Close an open page.
 * ***
 * Command name: Stop
 * Command description:
 * Stop playback, or pause it on the expanded player when the show is not an endless live stream.
 * ***
 * Command name: Resume
 * Command description:
 * Resume playback.
 */
public class SpeechToTextUtil {

    /**
     * Kind of the phrase handled last, read back through getInternalCommand. A play phrase is
     * recorded as LIVE or ON_DEMAND, and listeners receive these values in isCommandAvailable.
     */
    public enum Command {
        PLAY, LIVE, NEXT, PREVIOUS, OPEN_PAGE, STOP, CLOSE_PAGE, ON_DEMAND, RESUME
    }

    // True while a voice recognition request is running
    private boolean inProgress = false;

    /**
     * Set whenever a stop phrase is handled, even when it only pauses; it is cleared only through
     * clearStopCommand.
     */
    private boolean isStopCommand;

    private static SpeechToTextUtil instance;

    /**
     * English defaults that initCommands overwrites with localized strings. Input is lowercased
     * before comparison but these strings are not, so a phrase only matches a lowercase value.
     */
    private static String PLAY_COMMAND = "play";
    private static String LIVE_COMMAND = "live";
    private static String NEXT_COMMAND = "next";
    private static String PREVIOUS_COMMAND = "previous";
    private static String STOP_PLAYING_COMMAND = "stop";
    private static String OPEN_PAGE_COMMAND = "open page";
    private static String CLOSE_PAGE_COMMAND = "close page";

    private static String RESUME_COMMAND = "resume";

    /**
     * Only the element at index 0 is ever called, so the order in which listeners were added
     * decides which one acts.
     */
    private ArrayList<SpeechRecognitionListener> speechListeners = new ArrayList<>();
    private Command internalCommand;
    /**
     * The exact phrase that was handled last; it is written in OnActivityResult and not read
     * elsewhere in this class.
     */
    private String command;

    /**
     * The alternatives from the last recognition. The same list object is handed to playShow and
     * is emptied after a live command.
     */
    private ArrayList<String> recognitionResults;
    private ArrayList<Model> recognizedPosts;

    private SpeechToTextUtil() {
        initCommands();
    }

    public static SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }
        return instance;
    }

    /**
     * Overwrites static fields, so the phrases loaded by the first instance are shared by
     * everything that uses this class.
     */
    private static void initCommands() {
        PLAY_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_play);
        LIVE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_live);
        NEXT_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_next);
        PREVIOUS_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_previous);
        STOP_PLAYING_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_stop);
        OPEN_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_open_page);
        CLOSE_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_close_page);
        RESUME_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_resume);
    }

    /**
     * Results for other request codes are ignored. inProgress is cleared even when the user
     * cancels or no data arrives.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100) return;
        inProgress = false;
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // Stored before the loop because handleCommand reads the whole list for live detection and
        // passes it to playShow.
        recognitionResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        boolean isDone = false;
        // Phrases are tried in the order the recognizer returned them, and the first one that is
        // handled wins.
        for (String str : recognitionResults) {
            if (handleCommand(str)) {
                command = str;
                isDone = true;
                break;
            }
        }
        // This also covers phrases that matched a command the listener reported unavailable, since
        // those return false.
        if (!isDone) {
            if (speechListeners != null && speechListeners.get(0) != null) {
                speechListeners.get(0).requestNotRecognized();
            }
        }
    }

    /**
     * The same language is given as both the primary and the only additional language. The prompt
     * is the greeting followed by the caller's tip.
     */
    public Intent getSpeechIntent(String languageString, String tip) {
        inProgress = true;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageString);
        intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{languageString});
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, buildTip(tip));
        return intent;
    }

    private String buildTip(String channelCommands) {
        String greetings = LocaleUtils.getInstance().getString(R.string.voice_dialog_greetings);
        if (greetings.contains("::")) {
            greetings = "Hi, how can I help you?\n\n";
        }
        return greetings + channelCommands;
    }

    /**
     * Checks commands in a fixed order: exact stop, then play (live or on demand), open page,
     * close page, next, previous, resume. Returning true means the phrase was consumed, and
     * OnActivityResult stops trying further alternatives.
     */
    private boolean handleCommand(String text) {
        boolean result = false;
        // Stop needs an exact match after lowercasing, unlike next, previous and resume, which
        // match anywhere in the phrase. A stop phrase is always consumed, even when no action
        // follows.
        if (TextUtils.equals(text.toLowerCase(), STOP_PLAYING_COMMAND)) {
            if (speechListeners != null && speechListeners.get(0) != null) {
                // With no show playing, stop is a full stop. With a show playing, only an endless
                // live show gets a full stop; any other show on the expanded player is just
                // paused. For example, an on-demand show on ExpandedPlayerActivity triggers
                // pauseCommand, while on any other screen it is stopped with true.
                boolean isActivityCloseCommand = true;
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    isActivityCloseCommand = PlaybackDataStore.getInstance().getPlayedShow().isLive() &&
                            PlaybackDataStore.getInstance().getPlayedShow().isEndless();
                }

                isStopCommand = true;
                if (speechListeners.get(0).getRequiredContext() instanceof ExpandedPlayerActivity) {
                    if (isActivityCloseCommand) {
                        PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), isActivityCloseCommand);
                    } else {
                        speechListeners.get(0).pauseCommand();
                    }
                } else {
                    PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), true);
                }
            }
            return true;
        }
        if (isPlayableCommand(text)) {
            // Live detection scans every alternative, not just this phrase: "play" followed by a
            // live phrase in any alternative selects live.
            if (isPlayLiveCommand(recognitionResults)) {
                internalCommand = Command.LIVE;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        PlaybackServiceHelper.playLive(speechListeners.get(0).getRequiredContext());
                    }
                    // Clearing happens right before returning true, and OnActivityResult breaks at
                    // once, so its loop over this same list does not advance further. Live is
                    // consumed even when the listener reports it unavailable.
                    recognitionResults.clear();
                    return true;
                }
            } else {
                // On demand hands the full list of alternatives to the listener, which does its
                // own matching. If the command is unavailable, the phrase is not consumed and the
                // next alternative is tried.
                internalCommand = Command.ON_DEMAND;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        speechListeners.get(0).playShow(getRecognitionResults());
                        result = true;
                    }
                    return result;
                }
            }
        } else if (text.toLowerCase().contains(OPEN_PAGE_COMMAND)) {
            internalCommand = Command.OPEN_PAGE;
            if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                // What remains after removing the open-page phrase must equal a page's type key or
                // caption, ignoring case. For example, "open page news" leaves "news".
                String openPageCommand = text.toLowerCase().replace(OPEN_PAGE_COMMAND, "").trim();
                ClientFeaturesModel config = SollavoDataStore.getInstance().getClientFeatures();
                if (config != null) {
                    final PagesModel pagesModel = config.getPagesModel();
                    if (pagesModel != null && pagesModel.getPages() != null) {
                        for (final PageModel pageModel : pagesModel.getPages()) {
                            // Pages without a type are skipped, because the type is what openPage
                            // receives.
                            if (pageModel.getType() == null) continue;
                            if (TextUtils.equals(pageModel.getType().getKey().toLowerCase(), openPageCommand.toLowerCase()) ||
                                    TextUtils.equals(pageModel.getCaption(speechListeners.get(0).getRequiredContext()).toLowerCase(), openPageCommand.toLowerCase())) {
                                if (speechListeners != null && speechListeners.get(0) != null) {
                                    speechListeners.get(0).openPage(pageModel.getType(), pageModel.isItSidePage());
                                    return true;
                                }
                            }
                        }
                    }
                }
                // No page matched, so the phrase is not consumed and a later alternative may still
                // match.
                return false;
            }
        } else if (text.toLowerCase().contains(CLOSE_PAGE_COMMAND)) {
            internalCommand = Command.CLOSE_PAGE;
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).closePage();
                    return true;
                }
            }
            return false;
        } else if (isNextCommand(text)) {
            internalCommand = Command.NEXT;
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playNext();
                    return true;
                }
            }
        } else if (isPreviousCommand(text)) {
            internalCommand = Command.PREVIOUS;
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playPrevious();
                    return true;
                }
            }
        } else if (isResumeCommand(text)) {
            internalCommand = Command.RESUME;
            if (speechListeners != null && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).resumePlaying();
                    return true;
                }
            }
        }
        return result;
    }

    public void clearStopCommand() {
        isStopCommand = false;
    }

    public boolean isStopCommandCalled() {
        return isStopCommand;
    }

    /**
     * For any non-empty phrase, the contains test already covers exact equality; null or empty
     * text never matches.
     */
    public boolean isNextCommand(String text) {
        return TextUtils.equals(text, NEXT_COMMAND) ||
                !TextUtils.isEmpty(text) && text.contains(NEXT_COMMAND);
    }

    public boolean isPreviousCommand(String text) {
        return TextUtils.equals(text, PREVIOUS_COMMAND) ||
                !TextUtils.isEmpty(text) && text.contains(PREVIOUS_COMMAND);
    }

    /**
     * Only phrases that start with the play word after lowercasing count. For example, "Play live"
     * qualifies, but "now play live" does not.
     */
    public boolean isPlayableCommand(String text) {
        return text.toLowerCase().contains(PLAY_COMMAND) &&
                text.toLowerCase().startsWith(PLAY_COMMAND);
    }

    /**
     * Removes every occurrence of the play word, not only the leading one, and then trims. For
     * example, "Play Live" becomes "live".
     */
    public String getTrimmedCommand(String text) {
        return text.toLowerCase().replace(PLAY_COMMAND, "").trim();
    }

    public boolean isResumeCommand(String text) {
        return TextUtils.equals(text, RESUME_COMMAND) ||
                !TextUtils.isEmpty(text) && text.contains(RESUME_COMMAND);
    }

    public boolean isPlayLiveCommand(String text) {
        return TextUtils.equals(text, LIVE_COMMAND) ||
                !TextUtils.isEmpty(text) && text.contains(LIVE_COMMAND);
    }

    /**
     * True as soon as any alternative, with the play word removed, contains the live word. An
     * empty list gives false.
     */
    public boolean isPlayLiveCommand(ArrayList<String> commands) {
        boolean result = false;
        for (String command : commands) {
            final String trimmedCommand = getTrimmedCommand(command);
            result = TextUtils.equals(trimmedCommand, LIVE_COMMAND) ||
                    !TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(LIVE_COMMAND);
            if (result) {
                break;
            }
        }
        return result;
    }

    public Command getInternalCommand() {
        return internalCommand;
    }

    /**
     * Only the first listener added receives commands; removing it hands that role to the next one
     * in the list.
     */
    public void addSpeechListener(SpeechRecognitionListener speechListener) {
        speechListeners.add(speechListener);
    }

    public void removeSpeechListener(SpeechRecognitionListener speechListener) {
        speechListeners.remove(speechListener);
    }

    /**
     * Returns the field itself, so clearRecognitionResults empties the same list a listener may
     * have received in playShow.
     */
    public ArrayList<String> getRecognitionResults() {
        return recognitionResults;
    }

    public void clearRecognitionResults() {
        recognitionResults.clear();
    }

    /**
     * Holds posts a caller matched from the results so they can be read back later.
     */
    public void setRecognizedPosts(ArrayList<Model> recognizedPosts) {
        this.recognizedPosts = recognizedPosts;
    }

    public ArrayList<Model> getRecognizedPosts() {
        return this.recognizedPosts;
    }

    /**
     * Implemented by the screen that starts recognition. isCommandAvailable gates every command
     * except stop, and getRequiredContext supplies the context for playback calls, the
     * expanded-player check and page captions.
     */
    public interface SpeechRecognitionListener {
        void playNext();

        void playPrevious();

        void playShow(ArrayList<String> commands);

        void pauseCommand();

        void resumePlaying();

        void openPage(PageModel.Type type, boolean isSidePage);

        void closePage();

        boolean isCommandAvailable(Command command);

        void requestNotRecognized();

        Context getRequiredContext();
    }

}
