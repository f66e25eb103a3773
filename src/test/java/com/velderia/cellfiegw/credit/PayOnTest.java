package com.velderia.cellfiegw.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velderia.cellfiegw.GatewayListener;
import com.velderia.cellfiegw.proxy.HostMessage;
import com.velderia.cellfiegw.proxy.PayData;
import com.velderia.cellfiegw.server.PaymentGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** J61: PayOn sends a sale to the gateway (the stand-in on this machine) sync and async. */
@RunWith(RobolectricTestRunner.class)
public class PayOnTest {
    /** The client pointed at this machine through the host it lets a subclass set. */
    private static PayOn payOn(GatewayListener listener) {
        // The double-brace block runs after PayOn's constructor, so only this instance has its
        // host set to the loopback address.
        return new PayOn(false, listener) {{ host = "127.0.0.1"; }};
    }

    private static PayOn.InData sale(int amount) {
        // The first and third PayData arguments come back in the gateway's reply text, as in
        // "APPROVAL of 1000 for CAT01" checked below.
        return new PayOn.InData(new PayData("CAT01", 0, amount));
    }

    /** A listener that hands on whatever arrives first: the parsed reply or the failure code. */
    private static GatewayListener into(CompletableFuture<Object> answer) {
        return new GatewayListener() {
            // CompletableFuture keeps only its first value, so if both callbacks fire, the later
            // one is ignored.
            @Override public void msgResponse(Object response) { answer.complete(response); }
            @Override public void onFailure(HostMessage result) { answer.complete(result); }
        };
    }

    @Test
    public void syncSaleIsDeclinedAndARejectedOrUnsentSaleGivesC199() throws Exception {
        PayOn.OutData out = new PayOn.OutData();
        PayOn.OutData rejected = new PayOn.OutData();
        PaymentGateway gateway = PaymentGateway.start();
        try {
            payOn(null).sendMessage(sale(1000), out);
            payOn(null).sendMessage(sale(0), rejected);
        } finally {
            // Stopping in finally frees the gateway even when a send throws, and it must happen
            // before the send that expects nothing to be listening.
            gateway.stop();
        }
        assertEquals(HostMessage.DECLINED, out.getOutResultCode());
        assertEquals(PaymentGateway.VAN_DECLINED, out.getOutVanRespCode());
        assertTrue(out.getOutVanRespMsg().contains("APPROVAL of 1000 for CAT01"));
        assertEquals(HostMessage.C199, rejected.getOutResultCode());

        // With nothing listening, the blocking send reports the same C199 as a rejected sale, so
        // the two cases share one code here.
        PayOn.OutData down = new PayOn.OutData();
        payOn(null).sendMessage(sale(1000), down);
        assertEquals(HostMessage.C199, down.getOutResultCode());
    }

    @Test
    public void asyncSaleIsDeclinedThroughTheListenerARejectedOneGivesC199AndAnUnsentOneC405() throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        CompletableFuture<Object> rejected = new CompletableFuture<>();
        PaymentGateway gateway = PaymentGateway.start();
        try {
            payOn(into(answer)).sendMessage(sale(1000));
            // The 20-second bound turns a callback that never comes into a TimeoutException
            // instead of a hung test.
            PayOn.OutData out = (PayOn.OutData) answer.get(20, TimeUnit.SECONDS);
            assertEquals(HostMessage.DECLINED, out.getOutResultCode());
            assertEquals(PaymentGateway.VAN_DECLINED, out.getOutVanRespCode());
            payOn(into(rejected)).sendMessage(sale(0));
            assertEquals(HostMessage.C199, rejected.get(20, TimeUnit.SECONDS));
        } finally {
            gateway.stop();
        }
        CompletableFuture<Object> failed = new CompletableFuture<>();
        payOn(into(failed)).sendMessage(sale(1000));
        // The async path reports an unsent sale as C405 through onFailure, not the C199 the
        // blocking path gives.
        assertEquals(HostMessage.C405, failed.get(20, TimeUnit.SECONDS));
    }
}
