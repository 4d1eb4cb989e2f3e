/*
 * Checks UpdateCheck through a started MainActivity whose startup is expected to run the check.
 * With the library default manager, the Robolectric run gets no store answer, so neither a dialog
 * nor an activity appears. With a FakeAppUpdateManager reporting an update, the dialog shows and
 * its positive button opens the immediate flow. reset clears the static manager after each test,
 * so a fake cannot leak into later tests.
 */
package com.dallanix.omok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @After
    public void reset() {
        UpdateCheck.manager = null;
    }

    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_BROKER, "127.0.0.1:1")).setup().get();
        // Drains the main looper so that the store task's success listener, and any dialog it
        // builds, runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void noStoreAnswerShowsNothing() {
        MainActivity a = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsToldAndUpdateStarts() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // The fake reports version code 99 as available, which marks an update as available.
        store.setUpdateAvailable(99);
        UpdateCheck.manager = store;
        start();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("새 버전이 나왔습니다. 지금 업데이트할까요?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains again so that startUpdate runs and the fake shows its immediate flow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isImmediateFlowVisible());
    }
}
