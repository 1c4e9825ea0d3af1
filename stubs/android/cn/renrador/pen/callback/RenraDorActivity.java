// Stands in for the smart-pen SDK's base activity (cn.renrador.pen.callback.RenraDorActivity, not served): once
// the pen service runs, it binds after the first layout and calls onServiceConnected; h() is the service proxy.
package cn.renrador.pen.callback;

import android.app.Activity;
import android.content.ComponentName;
import android.os.IBinder;

import cn.renrador.pen.RenraDorServiceImpl;

public class RenraDorActivity extends Activity {
    private RenraDorServiceImpl service;

    public RenraDorServiceImpl h() {
        return service;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service == null && RenraDorServiceImpl.running() != null) {
            getWindow().getDecorView().post(() -> {
                RenraDorServiceImpl s = RenraDorServiceImpl.running();
                if (service == null && s != null && !isDestroyed()) {
                    service = s;
                    s.attach(this);
                    onServiceConnected(new ComponentName(this, RenraDorServiceImpl.class), null);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null) service.detach(this);
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    /** Pen state changes; code 6 means the connected device changed. */
    public void onStateChanged(int state, String address) {
    }

    public void onPenServiceError(String msg) {
    }

    public void onPenPositionChanged(int deviceType, int x, int y, int pressure, byte status) {
    }

    public void onPageInfo(int type, int page) {
    }
}
