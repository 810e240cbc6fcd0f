/*
 * Forwards a wallet-creation request to WalletModule.genMnemonic through the React context. When a
 * GEN_MNEMONIC result event arrives, it passes that event's status and data string to
 * CreateWalletView and ignores all other events.
 */
package com.ralnoto.presenter;

import com.ralnoto.bean.CreateWallet;
import com.ralnoto.event.RNEvent;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.view.CreateWalletView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.greenrobot.eventbus.Subscribe;

public class CreateWalletPresenter {

    private ReactContext context;
    private CreateWalletView createWalletView;

    public CreateWalletPresenter(CreateWalletView createWalletView, ReactContext context) {
        this.context = context;
        this.createWalletView = createWalletView;
    }

    public void createWallet(CreateWallet createWallet) {
        context.getNativeModule(WalletModule.class).genMnemonic(createWallet);
    }

    /**
     * EventBus calls this only while the instance is registered; the status is handed on
     * unchecked, so the view must handle failures.
     */
    @Subscribe
    public void handleRnEvent(RNEvent rnEvent) {
        ReadableMap resultMap = rnEvent.getResult();
        String event = resultMap.getString("event");
        String status = resultMap.getString("status");
        if ("GEN_MNEMONIC".equals(event)) {
            String data = resultMap.getString("data");
            createWalletView.onDoCreateWallet(status, data);
        }
    }
}
