package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.ralnoto.card.Card;
import com.ralnoto.presenter.ChangeCardPresenter;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.HDWallet;
import com.ralnoto.entity.Wallet;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.rn.BleModule;
import com.ralnoto.rn.ReceiveModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host does (MainApplication, then MainActivity, then React Native's modules)
 * and plays the JS side: it records the events that native emits, answers them through
 * ReceiveModule.receiveRN, and calls the modules' methods.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ReactContext rn;
    /** Every emitted event in order, as {name, data}. */
    protected final List<Object[]> events = new ArrayList<>();
    private final Map<String, Consumer<Object>> handlers = new HashMap<>();

    @Before
    public void startApp() throws Exception {
        ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (int i = 0; i < 3000 && manager.getCurrentReactContext() == null; i++) {
            Thread.sleep(10);
        }
        rn = manager.getCurrentReactContext();
        assertNotNull("React context created", rn);
        rn.addJSEventListener((name, data) -> {
            events.add(new Object[] {name, data});
            Consumer<Object> handler = handlers.get(name);
            if (handler != null) {
                handler.accept(data);
            }
        });
        idle();
    }

    /** EventBus's default instance outlives the test's application: each test starts with a new one. */
    @After
    public void resetEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        // So does the change-card flag: each test starts with it off, as a new process does.
        ChangeCardPresenter.isExecChangeCardEvent = false;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends NativeModule> T module(Class<T> type) {
        return rn.getNativeModule(type);
    }

    /** JS calls a module's @ReactMethod by name, as React Native does (non-public ones too). */
    protected static void js(NativeModule module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                method.invoke(module, args);
                return;
            }
        }
        throw new AssertionError("no @ReactMethod " + name);
    }

    /** JS calls receiveData({event, status, data: {command, packets}}) and waits for the promise. */
    protected Object run(String event, String status, String command, String packets) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        module(BleModule.class).receiveData(Arguments.makeNativeMap(map("event", event, "status", status,
                "data", map("command", command, "packets", packets))), result::set);
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** JS finds the card stand-in with a scan and connects it through SetupDeviceModule. */
    protected SetupDeviceModule connectCard() {
        Card.install();
        SetupDeviceModule setup = module(SetupDeviceModule.class);
        setup.initBLEModule(new Calls(), new Calls());
        setup.startScan(new Calls(), new Calls());
        idle();
        Calls connected = new Calls();
        setup.connectDevice((String) asMap(emitted("onDeviceFound").get(0)).get("address"), connected, new Calls());
        idle();
        assertEquals(1, connected.count());
        return setup;
    }

    /** An account already stored before the job: one "3C" HD wallet and one Wallet row. */
    protected void storeOldAccount() {
        DaoSession db = ((MainApplication) activity.getApplication()).getDaoSession();
        HDWallet hd = new HDWallet();
        hd.setCoinType("3C");
        db.getHDWalletDao().insert(hd);
        Wallet wallet = new Wallet();
        wallet.setCoinType("3C");
        wallet.setAddress("0xold");
        db.getWalletDao().insert(wallet);
    }

    /**
     * After a new wallet with one "00" address, 1Abc: JS answers UPDATE_KEYID, native asks for
     * 1Abc's balance, and JS's answer goes on to UPDATE_BALANCE.
     */
    protected void keyIdThenBalanceOf1Abc() {
        answer("UPDATE_KEYID", "success", null);
        assertEquals(list(map("data", list(map("coinType", "00", "addresses", list("1Abc"))))),
                emitted("GET_BALANCE"));
        answer("GET_BALANCE", "success", list(map("coinType", "00",
                "balances", list(map("address", "1Abc", "balance", "0.5")))));
        assertEquals(list(map("data", list(map("coinType", "00", "balance", "0.5")))),
                emitted("UPDATE_BALANCE"));
    }

    /** JS answers a request event whenever native emits it. */
    protected void onEvent(String name, Consumer<Object> handler) {
        handlers.put(name, handler);
    }

    /** JS calls ReceiveModule.receiveRN({event, status, data}); used inside handlers. */
    protected void reply(String event, String status, Object data) {
        Map<String, Object> result = map("event", event, "status", status);
        if (data != null) {
            result.put("data", data);
        }
        module(ReceiveModule.class).receiveRN(Arguments.makeNativeMap(result));
    }

    /** reply, then let queued events reach JS. */
    protected void answer(String event, String status, Object data) {
        reply(event, status, data);
        idle();
    }

    /** The data of each emitted event of that name, in order. */
    protected List<Object> emitted(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                found.add(event[1]);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> asList(Object value) {
        return (List<Object>) value;
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected static List<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** A JS callback that records each call's arguments. */
    protected static class Calls implements Callback {
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        public int count() {
            return calls.size();
        }

        public Object arg(int index) {
            return calls.get(calls.size() - 1)[index];
        }
    }
}
