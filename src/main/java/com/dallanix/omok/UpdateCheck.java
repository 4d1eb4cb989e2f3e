/*
 * Asks the store for update info and acts only when it reports an update as available: a dialog
 * then offers an immediate in-app update or the store page. check starts an asynchronous query,
 * and the success listener builds the dialog. The dialog's buttons call startUpdate or openStore.
 * startUpdate falls back to openStore when the flow does not start or throws. Every step swallows
 * its exceptions, so a missing or failing store never interrupts the caller.
 */
package com.dallanix.omok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * 스토어 업데이트 확인.
 *
 * 설치된 것보다 새 버전이 스토어에 있을 때만 알리고, 업데이트를 시작하거나 스토어로 보낸다.
 * 그 밖에는(새 버전 없음, 스토어 응답 없음/실패) 아무것도 하지 않으며 시작을 막지 않는다.
 */
final class UpdateCheck {

    /**
     * Request code handed to startUpdateFlowForResult, so the update flow's result can be told
     * apart from other activity requests.
     */
    static final int REQUEST_UPDATE = 7301;

    /** 스토어 연결. null이면 라이브러리 기본값을 쓴다(테스트는 FakeAppUpdateManager를 넣는다). */
    static AppUpdateManager manager;

    private UpdateCheck() {}

    static void check(Activity activity) {
        try {
            AppUpdateManager m = manager != null ? manager : AppUpdateManagerFactory.create(activity);
            // The listener is registered with the activity, so it is bound to that activity's
            // lifecycle; only success is handled, so a failed query shows nothing.
            m.getAppUpdateInfo().addOnSuccessListener(activity, info -> {
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return;
                new AlertDialog.Builder(activity)
                        .setMessage("새 버전이 나왔습니다. 지금 업데이트할까요?")
                        .setPositiveButton("업데이트", (d, w) -> startUpdate(activity, m, info))
                        .setNegativeButton("스토어로", (d, w) -> openStore(activity))
                        .show();
            });
        } catch (Exception ignored) {}
    }

    private static void startUpdate(Activity activity, AppUpdateManager m, AppUpdateInfo info) {
        try {
            // true means the store's flow has started and takes over; false or an exception falls
            // through to the store page instead.
            if (m.startUpdateFlowForResult(info, activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_UPDATE)) return;
        } catch (Exception ignored) {}
        openStore(activity);
    }

    private static void openStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception ignored) {}
    }
}
