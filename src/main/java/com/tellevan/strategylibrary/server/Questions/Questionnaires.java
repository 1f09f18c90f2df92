/*
 * Talks to a questionnaire web service on behalf of the logged-in player and hands back results.
 * showQueView opens the questionnaire pages in an in-app web dialog. netCollectQue and
 * fetchQuestionnaires each send an asynchronous ZTSHttp GET and answer through a listener. Both
 * unzip the response body and let Gson map the JSON onto the nested types below, RewardPayload for
 * the collect call and QueList holding Que, QueItems and QueItemAnswers for the fetch call.
 * Network failures go through Tools.handleNetTechnicalError first, but the two methods react to
 * its verdict differently.
 */
package com.tellevan.strategylibrary.server.Questions;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.util.ArrayList;
import java.util.List;

public class Questionnaires {
    private static final String TAG = "Questionnaires";


    /**
     * Builds the questionnaire page address from the logged-in player's global id, the device id
     * and the current XP level, and shows it in a web dialog titled with the main menu
     * questionnaire string; the dialog is given no listener, so nothing is reported back when it
     * closes.
     */
    public static void showQueView(Activity activity) {
        String playerGId = AccountFragment.getLoggedPlayerGlobalID(ZTSApplication.getContext());
        int xplevel = new AccountDataHandler().getAccountData().getXp().getLevel();
        String did = GameUploadManager.getDeviceID();
        // The values are joined into the query string as they are, so ids that contain characters
        // such as '&' or spaces would change the query.
        String url = Defines.URL_QUESTIONNAIRES_ONLINE + "?view=groups&project=" + Defines.APP_PREFIX +
                "&p=" + playerGId + "&d=" + did + "&x=" + xplevel;

        new ZTSPacket.DialogWebView(
                activity,
                url,
                ZTSPacket.DialogWebView.EContentInputType.URL,
                R.string.main_menu_que,
                new ZTSPacket.CustomDialogParams(
                        R.style.Theme_Transparent_Light,
                        R.layout.dialog_help_news
                ),
                null
        ).show();
    }

    /**
     * Asks the collect endpoint in GET_SUM mode for the player's reward totals and reports them to
     * the listener on the HTTP callback; the call returns at once.
     */
    public static void netCollectQue(Activity activity, final OnNetCollectQueFinishedListener onNetCollectQueFinishedListener) {

        String p = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
        String url = Defines.URL_QUESTIONNAIRES_COLLECT + "?project="+ Defines.APP_PREFIX + "&mode=GET_SUM"
                + "&p=" + p
                + "&d=" + GameUploadManager.getDeviceID();


        // The URL is built first, but no request is sent without a listener, so a null listener
        // fails here before any network traffic.
        if (onNetCollectQueFinishedListener == null)
            throw new RuntimeException("Wrong call to netCollectQue, no listener set");


        new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack rp) {
                // When the technical error handler reports a failure, the method returns and the
                // listener is never called, unlike fetchQuestionnaires, which reports failures.
                if (Tools.handleNetTechnicalError(activity, rp))
                    return;


                // Only a result of "OK" is unzipped and parsed; any other result reaches the
                // listener with a null reward, and the raw result strings are passed through.
                if (ZTSPacket.cmpString(rp.result, "OK")) {
                    String unpacked = "";
                    try {
                        unpacked = ZTSPacket.Serializing.getStringUnzipped(rp.resultData);
                        Gson gs = new Gson();
                        RewardPayload rew = gs.fromJson(unpacked, RewardPayload.class);
                        if (onNetCollectQueFinishedListener != null)
                            onNetCollectQueFinishedListener.OnNetCollectQueFinished(rp.resultInternal, rp.result, rew);
                    }catch (Exception ex){
                        // A failed unzip or parse is rethrown on the callback with the unzipped
                        // text and the raw payload in the message, so the listener gets no call in
                        // that case.
                        throw  new RuntimeException("Error on promo collect json deencode:" + ex.getMessage() + "unzipped:"
                        + unpacked + "zipped:"
                        + rp.resultData);
                    }
                }
                else {
                    if (onNetCollectQueFinishedListener != null)
                        onNetCollectQueFinishedListener.OnNetCollectQueFinished(rp.resultInternal, rp.result, null);


                }
            }
        }).execute("");
    }

    /**
     * Fetches one page of questionnaires, starting at limitStart and holding at most limitCount
     * entries, for a player or a device. The includeAnswered string is forwarded unchanged. Every
     * outcome that passes the technical check, and every technical failure, reaches the callback
     * either with a list or with an error message.
     */
    public static void fetchQuestionnaires(
            Activity activity,
            String project,
            @Nullable String playerGId,
            @Nullable String deviceId,
            int limitStart,
            int limitCount,
            String includeAnswered,
            OnQuestionnairesFetchedListener callback
    ) {
        // Prefers the player id over the device id; this value is used only in the log line.
        String idToUse = (playerGId != null) ? playerGId : deviceId;
        ZTSApplication.getContext();
        Log.e(TAG, "Executing query for " + idToUse + " in " + project);

        // A null id is sent as an empty parameter, so the request always carries both us_id and
        // device_id.
        String url = Defines.URL_GET_QUESTIONNAIRES + "?project=" + project
                + "&us_id=" + (playerGId == null ? "" : playerGId)
                + "&device_id=" + (deviceId == null ? "" : deviceId)
                + "&limit_start=" + limitStart
                + "&limit_count=" + limitCount
                + "&include_answered=" + includeAnswered ;


        new ZTSHttp.httpGet(
                url,
                new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack rp) {
                        Log.e(TAG, "got result");
                        if (!Tools.handleNetTechnicalError(activity, rp)) {
                            Log.e(TAG, "Result ok");
                            try {
                                String unpacked;

                                unpacked = ZTSPacket.Serializing.getStringUnzipped(rp.resultData);

                                QueList qres = new Gson().fromJson(unpacked, QueList.class);

                                // An empty list is reported the same way as a missing one, as an
                                // error with a null list, so a non-null QueList given to the
                                // callback always holds at least one entry.
                                if (qres != null && qres.getQuestionnaires() != null && !qres.getQuestionnaires().isEmpty()) {
                                    Log.e(TAG, "Questionnaires fetched: " + qres.getQuestionnaires().size());
                                    callback.onQuestionnairesFetched(qres, null);
                                } else {
                                    Log.e(TAG, "No questionnaires found");
                                    callback.onQuestionnairesFetched(null, "No questionnaires found");
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error parsing JSON: " + Log.getStackTraceString(ex));
                                // Unzip and JSON errors are logged with their stack trace and
                                // turned into a fixed message instead of being thrown.
                                callback.onQuestionnairesFetched(null, "Error parsing data");
                            }
                        } else {
                            Log.e(TAG, "Result not ok: " + rp.result + " " + rp.resultInternal + " " + rp.resultData);

                            // Failures flagged by the technical handler end here, with the
                            // server's result string in the message.
                            callback.onQuestionnairesFetched(null, "Request failed: " + rp.result);
                        }
                    }
                }
        ).execute("");
    }

    /**
     * Gson target for the fetch response. If the JSON omits the questionnaires key, the field
     * keeps its empty initial list, which fetchQuestionnaires treats as no questionnaires.
     */
    public static class QueList {
        private List<Que> questionnaires = new ArrayList<>();

        public List<Que> getQuestionnaires() { return questionnaires; }
        public void setQuestionnaires(List<Que> questionnaires) { this.questionnaires = questionnaires; }
    }

    /**
     * One entry of the fetch response, carrying its own fields plus a list of QueItems and a list
     * of QueItemAnswers. A default Gson fills fields by their Java names, so renaming any field
     * changes which JSON key it reads.
     */
    public static class Que {
        private int cqId;
        private String cqCode;
        private String cqQuestion;
        private String cqType;
        private boolean hasTextAnswer;
        private String cqStatus;
        private List<QueItems> options;
        private List<QueItemAnswers> answers;

        public int getCqId() { return cqId; }
        public void setCqId(int cqId) { this.cqId = cqId; }

        public String getCqCode() { return cqCode; }
        public void setCqCode(String cqCode) { this.cqCode = cqCode; }

        public String getCqQuestion() { return cqQuestion; }
        public void setCqQuestion(String cqQuestion) { this.cqQuestion = cqQuestion; }

        public String getCqType() { return cqType; }
        public void setCqType(String cqType) { this.cqType = cqType; }

        public boolean isHasTextAnswer() { return hasTextAnswer; }
        public void setHasTextAnswer(boolean hasTextAnswer) { this.hasTextAnswer = hasTextAnswer; }

        public String getCqStatus() { return cqStatus; }
        public void setCqStatus(String cqStatus) { this.cqStatus = cqStatus; }

        public List<QueItems> getOptions() { return options; }
        public void setOptions(List<QueItems> options) { this.options = options; }

        public List<QueItemAnswers> getAnswers() { return answers; }
        public void setAnswers(List<QueItemAnswers> answers) { this.answers = answers; }
    }

    /**
     * One entry of a Que's options list, filled by Gson from the matching JSON keys.
     */
    public static class QueItems {
        private int cqaId;
        private String cqaCode;
        private String cqaAnswerText;
        private String cqaStatus;

        public int getCqaId() { return cqaId; }
        public void setCqaId(int cqaId) { this.cqaId = cqaId; }

        public String getCqaCode() { return cqaCode; }
        public void setCqaCode(String cqaCode) { this.cqaCode = cqaCode; }

        public String getCqaAnswerText() { return cqaAnswerText; }
        public void setCqaAnswerText(String cqaAnswerText) { this.cqaAnswerText = cqaAnswerText; }

        public String getCqaStatus() { return cqaStatus; }
        public void setCqaStatus(String cqaStatus) { this.cqaStatus = cqaStatus; }
    }

    /**
     * One entry of a Que's answers list; lastModifiedTs is kept as the raw string from the JSON
     * and is not parsed here.
     */
    public static class QueItemAnswers {
        private int qqId;
        private int cqaId;
        private String cqaCode;
        private String answerText;
        private String answerFreeText;
        private String lastModifiedTs;

        public int getQqId() { return qqId; }
        public void setQqId(int qqId) { this.qqId = qqId; }

        public int getCqaId() { return cqaId; }
        public void setCqaId(int cqaId) { this.cqaId = cqaId; }

        public String getCqaCode() { return cqaCode; }
        public void setCqaCode(String cqaCode) { this.cqaCode = cqaCode; }

        public String getAnswerText() { return answerText; }
        public void setAnswerText(String answerText) { this.answerText = answerText; }

        public String getAnswerFreeText() { return answerFreeText; }
        public void setAnswerFreeText(String answerFreeText) { this.answerFreeText = answerFreeText; }

        public String getLastModifiedTs() { return lastModifiedTs; }
        public void setLastModifiedTs(String lastModifiedTs) { this.lastModifiedTs = lastModifiedTs; }
    }

    /**
     * The list is non-null only when it holds at least one questionnaire; otherwise errorMessage
     * explains why.
     */
    public interface OnQuestionnairesFetchedListener {
        void onQuestionnairesFetched(@Nullable QueList qres, @Nullable String errorMessage);
    }

    /**
     * The reward is null whenever the server result is not "OK".
     */
    public interface OnNetCollectQueFinishedListener {
        void OnNetCollectQueFinished(String resultInternal, String result, @Nullable RewardPayload rew);
    }

    /**
     * Holds the reward totals parsed from the collect response; a counter absent from the JSON
     * keeps its default of 0.
     */
    public class RewardPayload{
        public int totalCollectableGems = 0;
        public int allTimeCollectedGems = 0;
    }
}
