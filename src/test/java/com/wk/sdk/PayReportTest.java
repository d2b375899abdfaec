/*
 * Covers the pay and role-report entry points. It checks validation of order and report fields,
 * the pay URL with its token and encoded parameters, and the pay page's bridge result with the
 * flag it passes on. It also checks closing the pay page and the report POST. Pay results flow
 * from the web view's resultPayInfo bridge call to the Recorder, and whole-amount successes also
 * print a tracking event. The validation tests check that a failed field check reports flag 0 and
 * starts no pay page.
 */
package com.wk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wk.sdk.core.WkSdk;
import com.wk.sdk.entity.WkPayRequest;
import com.wk.sdk.entity.WkReportDataRequest;
import com.wk.sdk.ui.CustomActivity;
import com.wk.sdk.utils.AppResources;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.RecordedRequest;

/** Pay and report, with their validation and the pay result rules. */
public class PayReportTest extends SdkTestBase {

    private static WkPayRequest.CreateReq order() {
        // The order holds # and & and a non-ASCII goods name, so the URL check covers form
        // encoding.
        return new WkPayRequest.CreateReq().setUid("u1").setCpOrderId("o#1").setGoodsId("g1")
                .setGoodsName("60 钻石").setMoney("6.00").setRoleId("r1").setServerId("s1").setCpCustom("x&y");
    }

    @Test
    public void payOpensPayPageAndReportsTheResult() throws Exception {
        initSdk();
        login(new Recorder(), inAnHour());
        Recorder pay = new Recorder();
        WkSdk.setPayListener(order().commit(), pay);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION_EXTRA_PAY", intent.getStringExtra("ACTION_TYPE"));
        String url = intent.getStringExtra("ACTION_EXTRA_URL");
        // The token comes right after the pay path; the order fields follow as form-encoded
        // parameters in any order.
        assertTrue(url, url.startsWith("https://www.sdkhost.example/m/sdk/pay/?token=tk1&"));
        // # becomes %23, & becomes %26, the space becomes + and the goods name's characters become
        // UTF-8 percent escapes.
        for (String param : new String[]{"appid=10001", "uid=u1", "cporderid=o%231", "goodsid=g1",
                "goodsname=60+%E9%92%BB%E7%9F%B3", "money=6.00", "roleid=r1", "serverid=s1", "cpcustom=x%26y"}) {
            assertTrue(url, url.contains("&" + param) || url.contains("?" + param));
        }

        ActivityController<CustomActivity> page = payPage(intent);
        assertEquals(url, shadowOf(webView(page.get())).getLastLoadedUrl());
        // Simulates the page calling the resultPayInfo bridge: code 1 gives flag 1, and an
        // orderamount of 648.00 is tracked as 648.
        bridge(webView(page.get()), "resultPayInfo", "{\"code\":1,\"msg\":\"支付成功\",\"data\":{\"orderamount\":\"648.00\"}}");
        assertEquals(1, pay.flag());
        assertEquals("支付成功", pay.get("msg"));
        assertTrue(printed().contains("[uc stand-in] event {event=pay, success=true, amount=648}"));

        // Closing marks the page as finishing; after destroy the listener receives flag 2, a
        // separate report of the page closing.
        tapThroughWord(page.get().getWindow().getDecorView(), page.get().findViewById(AppResources.getViewId("nav_bar_btn_close")), "关闭");
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        assertEquals(2, pay.flag());
    }

    private static ActivityController<CustomActivity> payPage(Intent intent) {
        return Robolectric.buildActivity(CustomActivity.class, intent).setup();
    }

    @Test
    public void payResultTracksWholeAmountsOnlyAndPassesServerMessage() throws Exception {
        initSdk();
        Recorder pay = new Recorder();
        WkSdk.setPayListener(order().commit(), pay);
        ActivityController<CustomActivity> page = payPage(shadowOf(app).getNextStartedActivity());
        // An amount of 0.50 still succeeds for the listener but prints no pay event, since only
        // whole amounts are tracked.
        bridge(webView(page.get()), "resultPayInfo", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"orderamount\":\"0.50\"}}");
        assertEquals(1, pay.flag());
        assertFalse(printed().contains("event=pay"));
        bridge(webView(page.get()), "resultPayInfo", "{\"code\":0,\"msg\":\"余额不足\"}");
        assertEquals(0, pay.flag());
        assertEquals("余额不足", pay.get("msg"));
        // A result without a code yields the parse-error message rather than the server's msg.
        bridge(webView(page.get()), "resultPayInfo", "{\"msg\":\"?\"}");
        assertEquals("数据解析异常，请联系客服", pay.get("msg"));
    }

    @Test
    public void payReportsFirstEmptyField() {
        initSdk();
        Recorder pay = new Recorder();
        // Each call empties two fields, and the message names the first in checking order: uid,
        // cporderid, goodsname, money, serverid.
        WkSdk.setPayListener(order().setUid("").setGoodsName("").commit(), pay);
        assertEquals("用户UID不能为空", pay.get("msg"));
        WkSdk.setPayListener(order().setCpOrderId("").setMoney("").commit(), pay);
        assertEquals("开发商订单ID不能为空", pay.get("msg"));
        WkSdk.setPayListener(order().setGoodsName("").setServerId("").commit(), pay);
        assertEquals("商品名称不能为空", pay.get("msg"));
        WkSdk.setPayListener(order().setMoney("").commit(), pay);
        assertEquals("充值金额不能为空", pay.get("msg"));
        WkSdk.setPayListener(order().setServerId("").commit(), pay);
        assertEquals("游戏区服ID不能为空", pay.get("msg"));
        // Each of these failures gives flag 0, and no pay page is started.
        assertEquals(0, pay.flag());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private static WkReportDataRequest.CreateReq report() {
        return new WkReportDataRequest.CreateReq().setUid("u1").setRoleId("r1").setRoleName("勇者")
                .setRoleLevel("10").setServerId("s1");
    }

    @Test
    public void reportPostsRoleData() throws Exception {
        initSdk();
        login(new Recorder(), inAnHour());
        Recorder listener = new Recorder();
        WkSdk.setReportDataListener(report().commit(), listener);
        waitFor(() -> !listener.flags.isEmpty());
        assertEquals(1, listener.flag());
        assertEquals("上报成功", listener.get("msg"));
        RecordedRequest request = request("/m/sdk/report/");
        // The token goes in the query string, while the role fields form the body in this fixed
        // order, with the role name UTF-8 encoded.
        assertEquals("/m/sdk/report/?token=tk1", request.getPath());
        assertEquals("uid=u1&roleid=r1&rolename=%E5%8B%87%E8%80%85&rolelevel=10&serverid=s1",
                request.getBody().readUtf8());
    }

    @Test
    public void reportReportsFirstEmptyField() {
        initSdk();
        Recorder listener = new Recorder();
        // The first missing field is reported: roleid before serverid, rolename before rolelevel.
        WkSdk.setReportDataListener(report().setRoleId("").setServerId("").commit(), listener);
        assertEquals("游戏角色ID不能为空", listener.get("msg"));
        WkSdk.setReportDataListener(report().setRoleName("").setRoleLevel("").commit(), listener);
        assertEquals("游戏角色名称不能为空", listener.get("msg"));
        WkSdk.setReportDataListener(report().setUid("").commit(), listener);
        assertEquals("用户UID不能为空", listener.get("msg"));
        assertEquals(0, listener.flag());
    }
}
