/*
 * Runs the real MainActivity under Robolectric, outside the normal test suite, and prints what the
 * page would see. main runs this class's single test through JUnitCore, prints any failure traces
 * and exits with 0 or 1. The test builds the activity with an optional broker extra and fires
 * page-finished by hand. It then reports the loaded URL, whether each bridge is registered, and
 * the broker that the net bridge reports.
 */
package com.dallanix.omok;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * 앱 실행기(테스트 묶음 밖): Robolectric 위에서 실제 MainActivity를 띄우고 페이지 로드를 마친 뒤
 * 로드된 주소와 등록된 JS 인터페이스를 출력한다. -Dshomok.broker=host:port로 브로커를 줄 수 있다.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Set before the run so that Robolectric instruments Android classes at runtime instead of
        // using preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Launcher.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric의 메인 스레드가 JVM을 붙잡지 않게
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent();
        String broker = System.getProperty("shomok.broker");
        if (broker != null) intent.putExtra(MainActivity.EXTRA_BROKER, broker);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView view = a.findViewById(R.id.webview);
        ShadowWebView web = Shadows.shadowOf(view);
        // Robolectric does not run the page, so onPageFinished is called directly to trigger what
        // the client sends once loading ends.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        System.out.println("로드된 페이지: " + web.getLastLoadedUrl());
        for (String name : new String[] {"AndroidOmok", "AndroidGuide", "AndroidHaptic", "AndroidSound", "AndroidNet"}) {
            System.out.println("JS 인터페이스 " + name + ": "
                    + (web.getJavascriptInterface(name) != null ? "등록됨" : "없음"));
        }
        // Reuses MainActivityTest.call to invoke broker() reflectively, the same way the page
        // would.
        System.out.println("온라인 대전 브로커: " + MainActivityTest.call(a, "AndroidNet", "broker"));
        System.out.println("페이지에 보낸 스크립트: " + web.getLastEvaluatedJavascript());
    }
}
