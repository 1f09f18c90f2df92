package com.tellevan.strategylibrary.gems;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StreakManager {

    private static final String KEY_STREAK = "streak";
    private static final String KEY_LAST_DAY = "last_day";
    private static final String KEY_LAST_REALTIME = "last_realtime";
    private static final String KEY_LAST_BOOT_TIME = "last_boot_time";
    private static final String KEY_COLLECTED_DAY = "collected_day";

    public interface StreakInfoCallback {
        void onResult(StreakInfo info);
    }

    /**
     * Runs on a new thread because the network time request blocks for up to its connect and read
     * timeouts. The result is posted to the main looper, so callback code may touch views.
     */
    public void getStreakInfoBg(StreakInfoCallback callback) {
        new Thread(() -> {
            // The sync runs first so the network-day estimate and ledger trimming used below
            // reflect the newest anchor. When offline, the last stored anchor or the device clock
            // is used.
            syncNetworkTimeBlocking();

            boolean canCollect = isCollectRequestValid();

            long day = getCurrentUtcDay();

            long lastDay = Prefs.get(KEY_LAST_DAY, -1L);
            long streak = Prefs.get(KEY_STREAK, 1L);
            long collectedDay = Prefs.get(KEY_COLLECTED_DAY, -1L);

            // A failed validity check is reported as already collected, so the caller treats
            // today's gift as unavailable.
            boolean collectedToday = collectedDay == day || canCollect == false;

            if(!canCollect) Log.e("STREAK","Streak cheat!"); //Произошел подозрительный запрос на получение Стрика ежедневного

            // This call also writes the streak and last day to Prefs when the day has changed, so
            // reading the info has side effects.
            long updatedStreakDays = updateStreakIfNeeded(day, lastDay, streak);

            // Keeps the reported streak at least 1 even if the stored value is zero or negative.
            if(updatedStreakDays < 1) updatedStreakDays = 1;

            final StreakInfo result =
                    new StreakInfo((int)updatedStreakDays, collectedToday);

            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onResult(result)
            );


        }).start();
    }



    public static class StreakInfo {
        public final int streakDays;
        public final boolean collectedToday;

        public StreakInfo(int streakDays, boolean collectedToday) {
            this.streakDays = streakDays;
            this.collectedToday = collectedToday;
        }
    }

    public StreakManager(Context context) {


    }

    /* ================= PUBLIC API ================= */

    public StreakInfo getStreakInfo() {

        // Uses the device clock only, with no network check, unlike getStreakInfoBg. The update
        // below can still persist a new streak and last day.
        long day = getUtcDay(System.currentTimeMillis());

        long lastDay = Prefs.get(KEY_LAST_DAY, -1L);
        long streak = Prefs.get(KEY_STREAK, 1L);
        long collectedDay = Prefs.get(KEY_COLLECTED_DAY, -1L);

        boolean collectedToday = collectedDay == day ;

        long updatedStreakDays = updateStreakIfNeeded(day, lastDay, streak);

        if(updatedStreakDays < 1) updatedStreakDays = 1;

        return new StreakInfo((int)updatedStreakDays, collectedToday);
    }


    private static final String KEY_TRUSTED_NET_TIME = "trusted_net_time";
    private static final String KEY_TRUSTED_REALTIME = "trusted_net_realtime";

    public void setCollectedToday() {
        // Stores the same day estimate that getStreakInfoBg compares against, and records the
        // claim in the ledger together with the wall time and realtime of the claim.
        long day = getCurrentUtcDay();
        Prefs.set(KEY_COLLECTED_DAY, day);

        List<Long> history = getHistoryLedger();
        if (history.isEmpty() || history.get(history.size() - 1) < day) {
            history.add(day);
        }
        while (history.size() > MAX_LEDGER_SIZE) {
            history.remove(0);
        }
        saveHistoryLedger(history);
        Prefs.set(KEY_LAST_WALL_TIME, System.currentTimeMillis());
        Prefs.set(KEY_LAST_REALTIME, SystemClock.elapsedRealtime());
    }

    public void onAppOpen() {
        // Must run before saveMonotonicSnapshot, since both overwrite the stored realtime that the
        // rollback check compares against.
        detectTimeRollback();
        saveMonotonicSnapshot();
    }

    /* ================= CORE LOGIC ================= */

    private long updateStreakIfNeeded(long currentDay, long lastDay, long streak) {

        // -1 means nothing is stored yet; the first call starts the streak at 1 on the current
        // day.
        if (lastDay == -1) {
            Prefs.set(KEY_LAST_DAY, currentDay);
            Prefs.set(KEY_STREAK, 1L);
            return 1;
        }

        long diff = currentDay - lastDay;

        if (diff == 0) {
            return streak;
        }

        if (diff == 1) {
            streak++;
        } else if (diff > 1 || diff < 0) {
            streak = 1;
        }

        Prefs.set(KEY_STREAK, streak);
        Prefs.set(KEY_LAST_DAY, currentDay);

        return streak;
    }

    /* ================= ANTI TIME ROLLBACK ================= */

    private void detectTimeRollback() {

        long lastRealtime = Prefs.get(KEY_LAST_REALTIME, -1L);
        long lastBootTime = Prefs.get(KEY_LAST_BOOT_TIME, -1L);

        long currentRealtime = SystemClock.elapsedRealtime();
        // Derived boot moment is wall time minus time since boot, e.g. wall 1,000,000 ms and
        // realtime 400,000 ms give 600,000 ms.
        long currentBootTime = System.currentTimeMillis() - currentRealtime;

        // elapsedRealtime restarts from zero on reboot, so the derived boot moment tells a real
        // reboot (boot moment moves forward) from a wall clock rolled back (boot moment moves back).
        if ( lastRealtime != -1 && //Если не первый запуск
                        currentRealtime < lastRealtime &&
                        currentBootTime < lastBootTime) {
            //Сброс стрика (поймали читера врали)
            Prefs.set(KEY_STREAK, 1L);
        }

        Prefs.set(KEY_LAST_REALTIME, currentRealtime);
        Prefs.set(KEY_LAST_BOOT_TIME, currentBootTime);
    }

    /* ================= STREAK STATE ================= */

    public void resetStreak() {
        // Leaves the claim ledger and the network-time anchor untouched.
        Prefs.remove(ZTSApplication.getContext(),KEY_STREAK);
        Prefs.remove(ZTSApplication.getContext(),KEY_LAST_DAY);
        Prefs.remove(ZTSApplication.getContext(),KEY_COLLECTED_DAY);
    }

    /**
     * The collected day is always cleared, so today shows as not yet collected. The last day moves
     * to today only when resetLastDay is true.
     */
    public void setStreak(int streak,boolean resetLastDay) {

        long day = getUtcDay(System.currentTimeMillis());

        // Stored as long to match the long reads with 1L defaults.
        Prefs.set(KEY_STREAK, (long) streak);

        if(resetLastDay == true) Prefs.set(KEY_LAST_DAY, day);

        Prefs.remove(ZTSApplication.getContext(), KEY_COLLECTED_DAY);

    }




    /* ================= UTILS ================= */

    private long getUtcDay(long timeMillis) {
        // Gives whole UTC days since the epoch, truncated: 86,400,000 ms and 172,799,999 ms both
        // give day 1.
        return TimeUnit.MILLISECONDS.toDays(timeMillis);
    }

    private void saveMonotonicSnapshot() {
        long now = SystemClock.elapsedRealtime();
        Prefs.set(KEY_LAST_REALTIME, now);
        Prefs.set(KEY_LAST_WALL_TIME, System.currentTimeMillis());
    }

    private void syncNetworkTimeBlocking() {
        try {
            URL url = new URL("https://www.google.com");
            HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("HEAD");
            // Both limits bound how long the background sync blocks. On timeout the exception is
            // swallowed below and no anchor is written.
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);

            // getDate sends the request. It returns 0 when the response has no Date header, which
            // the check below treats as no time.
            long serverTime = conn.getDate();
            if (serverTime > 0) {
                Prefs.set(KEY_TRUSTED_NET_TIME, serverTime);
                // The realtime is stored with the server time so later estimates can add elapsed
                // monotonic time without reading the wall clock.
                Prefs.set(KEY_TRUSTED_REALTIME, SystemClock.elapsedRealtime());

                Log.e("STREAK", "Logger online date");
                validateLedgerAgainstNetworkTime(serverTime);
            }

            conn.disconnect();

        } catch (Exception ignored) {
            // offline — это нормально
        }
    }

    /**
     * Удаляет из журнала все даты, которые теоретически "из будущего"
     * и сбрасывает Streak, если вся история оказалась в будущем
     * @param netTimeMillis Точное время с сервера в миллисекундах
     */
    private void validateLedgerAgainstNetworkTime(long netTimeMillis) {
        long currentNetDay = TimeUnit.MILLISECONDS.toDays(netTimeMillis);
        List<Long> history = getHistoryLedger();

        if (history.isEmpty()) return;

        // Only trailing entries are trimmed, so this relies on the ledger being stored in
        // ascending day order.
        boolean changed = false;

        // Идем с конца списка и удаляем даты, которые позже настоящего дня
        while (!history.isEmpty() && history.get(history.size() - 1) > currentNetDay) {
            history.remove(history.size() - 1);
            changed = true;
        }

        if (changed) {
            saveHistoryLedger(history);

            if (history.isEmpty()) {
                // Если после зачистки список опустел, значит весь Streak был нарушителем
                // Сбрасываем Streak к единице и очищаем дату последнего захода
                Prefs.set("streak", 1L);
                Prefs.remove(ZTSApplication.getContext(), "last_day");
            } else {
                // Если история осталась частично легальной, обновляем последний день
                // на самый последний из оставшихся "честных" дней
                Prefs.set("last_day", history.get(history.size() - 1).longValue());
            }
        }
    }

    private List<Long> getHistoryLedger() {
        String data = Prefs.get(KEY_CLAIM_HISTORY, "");
        List<Long> list = new ArrayList<>();

        // A missing or blank value yields an empty list, which callers treat as no claims.
        if (data == null || data.trim().isEmpty()) {
            return list;
        }

        // Entries that fail to parse are dropped, e.g. "19715,x,19717" reads as [19715, 19717].
        String[] parts = data.split(",");
        for (String part : parts) {
            try {
                // Обязательно trim(), чтобы убрать случайные пробелы при парсинге
                list.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                // Пропускаем битые данные
            }
        }
        return list;
    }

    /**
     * Превращает список обратно в строку вида "19715,19716,19717" и сохраняет
     */
    private void saveHistoryLedger(List<Long> list) {
        // An empty list is saved as "", which getHistoryLedger reads back as an empty list.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(",");
            }
        }
        Prefs.set(KEY_CLAIM_HISTORY, sb.toString());
    }

    private static final String KEY_CLAIM_HISTORY = "claim_history_ledger"; // Храним даты через запятую
    private static final String KEY_LAST_WALL_TIME = "last_claim_wall_time"; // Системное время последнего получения
    private static final int MAX_LEDGER_SIZE = 50; // Лимит дней в журнале
    private static final long TOLERANCE_MS = TimeUnit.MINUTES.toMillis(5); // 5 минут запаса на погрешность

    /**
     * Главный метод: проверяет путем сверки Wall Time, Boot Realtime и Ledger
     * @return true если действие — честное, false если это обман
     */
    private boolean isCollectRequestValid() {
        long currentUtcDay = getCurrentUtcDay();

        long nowWall = System.currentTimeMillis();
        long nowRealtime = SystemClock.elapsedRealtime();

        List<Long> history = getHistoryLedger();
        if (history.isEmpty() == false) {
            // The last entry is taken as the latest claimed day, matching the ascending order
            // assumed when trimming.
            long lastDayInHistory = history.get(history.size() - 1);

            // Нельзя получить награду за день, за который она уже была получена
            if (currentUtcDay <= lastDayInHistory) {
                return false;
            }
        }

        long lastWall = Prefs.get(KEY_LAST_WALL_TIME, -1L);
        long lastRealtime = Prefs.get(KEY_LAST_REALTIME, -1L);

        // The interval checks run only when both snapshots were stored before.
        if (lastWall != -1 && lastRealtime != -1) {
            // Если Wall Time откатился назад относительно прошлой точки
            if (nowWall < lastWall) {
                return false; //Запрос на снятие при откате системного времени в прошлое
            }

            // Проверка соответствия интервалов (Реальность vs Wall Time)
            if (nowRealtime > lastRealtime) {
                long deltaWall = nowWall - lastWall;
                // E.g. realtime advanced 3,600,000 ms but wall time 3,960,000 ms. Since 3,960,000
                // > 3,900,000, the request is rejected.
                long deltaRealtime = nowRealtime - lastRealtime;

                // Допуск 5 минут. Если Wall прыгнул больше, чем ушло Realtime времени = подмена
                if (deltaWall > (deltaRealtime + TOLERANCE_MS)) {
                    return false; //Запрос на снятие данных при рывке вперед
                }
            }
        }

        // --- ПРОВЕРКА REALTIME ЧАСОВ (через интернет) ---
        // Если время с сервера известно, выдача награды из будущего запрещена.
        long netTime = getEstimatedNetworkUtcDay();
        if (netTime != -1) {
            // This is the device-clock day, compared against the day estimated from the network
            // anchor.
            long netUtcDay = TimeUnit.MILLISECONDS.toDays(nowWall);
            // Rejects when the device clock is at least one UTC day ahead of the network estimate.
            if (netUtcDay > netTime) {
                return false; //Системный день опережает день, рассчитанный по сетевому времени
            }
        }

        return true; // Абсолютно честный запрос!
    }


    private long getCurrentUtcDay() {
        long estimatedNet = getEstimatedNetworkUtcDay();
        // Prefers the network-estimated day and falls back to the device clock when there is no
        // anchor.
        return estimatedNet != -1L ? estimatedNet : TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
    }

    private long getEstimatedNetworkUtcDay() {
        long trustedNet = Prefs.get(KEY_TRUSTED_NET_TIME, -1L);
        long trustedRealtime = Prefs.get(KEY_TRUSTED_REALTIME, -1L);

        long nowRealtime = SystemClock.elapsedRealtime();

        // A realtime below the stored one means the device rebooted after the sync, so the anchor
        // cannot be advanced and is ignored.
        if (trustedNet == -1 || trustedRealtime == -1 || nowRealtime < trustedRealtime) {
            return -1L; // нет доверенного времени
        }

        long deltaMs = nowRealtime - trustedRealtime;
        // E.g. an anchor of 1,000,000,000 ms with 86,400,000 ms elapsed gives 1,086,400,000 ms,
        // which is UTC day 12.
        long estimatedServerDay = trustedNet + deltaMs;

        return TimeUnit.MILLISECONDS.toDays(estimatedServerDay);
    }
}
