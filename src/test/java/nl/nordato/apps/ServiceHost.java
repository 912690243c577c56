package nl.nordato.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android's service manager under Robolectric, which only records the intents
 * an app starts services with and binds nothing by itself. Each started intent goes to the one
 * running instance of its service class, created on first use and destroyed once it stops itself
 * while unbound, as Android does; bound services hand bindService their own binder.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /** The running instance of the class, created if there is none. */
    <T extends Service> T service(Class<T> serviceClass) {
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return controller.get();
    }

    /** Lets the app's bindService reach the running instance of the class. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        bound.add(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /**
     * Delivers the next started intent, if any, without waiting for the work it starts. Returns
     * the service it went to.
     */
    Service deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /**
     * Delivers every started intent, and those the services start in turn, waiting each time for
     * an IntentService's worker and the main looper; then destroys what stopped itself unbound.
     */
    void run() {
        idle();
        for (Service service; (service = deliverNext()) != null; ) {
            awaitWorker(service);
            idle();
            retire();
        }
    }

    /** Waits until an IntentService's worker thread has handled everything queued. */
    void awaitWorker(Service service) {
        Looper worker = service instanceof IntentService ? ReflectionHelpers.<Looper>getField(service, "mServiceLooper") : null;
        if (worker != null) {
            shadowOf(worker).idle();
        }
    }

    private void retire() {
        for (Class<?> serviceClass : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(serviceClass);
            if (!bound.contains(serviceClass) && shadowOf(controller.get()).isStoppedBySelf()
                    && shadowOf(controller.get()).getStopSelfId() == startId) {
                controller.destroy();
                running.remove(serviceClass);
            }
        }
    }

    /** Destroys every running service, as the end of the process would. */
    void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and the started services until the condition holds, for work on other
     * threads such as AsyncTasks and downloads; fails after ten seconds.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
