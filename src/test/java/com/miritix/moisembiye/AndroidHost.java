package com.miritix.moisembiye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part under Robolectric: mounts external storage, keeps one instance of each
 * service class, hands each started intent to it, destroys a service that stopped itself, delivers
 * the main looper's messages (LocalBroadcastManager's broadcasts) and waits, bounded in time, for
 * background work.
 */
class AndroidHost {

  final Application application = RuntimeEnvironment.getApplication();

  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

  // Bound services live on: nothing waits for them
  private final Set<Class<?>> bound = new HashSet<>();

  /**
   * Counts up on each start command, as Android does.
   */
  private int startId;

  /**
   * run waits for this count to reach zero.
   */
  private final AtomicInteger asyncTasks = new AtomicInteger();

  AndroidHost() {
    // The code under test sees external storage as mounted. A test may unmount it later.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTasks run on threads of their own, counted
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      asyncTasks.incrementAndGet();
      new Thread(() -> {
        try {
          task.run();
        }
        finally {
          asyncTasks.decrementAndGet();
        }
      }).start();
    });
  }

  // Binds the service as a client of the app would, and gives its binder
  IBinder bind(Class<? extends Service> serviceClass) {
    bound.add(serviceClass);
    // Called on the same instance that later start commands reach.
    return service(serviceClass).get().onBind(new Intent(application, serviceClass));
  }

  private ServiceController<? extends Service> service(Class<? extends Service> serviceClass) {
    ServiceController<? extends Service> controller = services.get(serviceClass);
    if (controller == null) {
      // Created once, then reused for every intent to that class until it stops itself.
      controller = Robolectric.buildService(serviceClass).create();
      services.put(serviceClass, controller);
    }
    return controller;
  }

  // Runs until no service but the bound ones is running and no background task is left
  void run() {
    // Bound services never stop, so they don't count as running.
    runUntil(() -> (bound.containsAll(services.keySet())) && (asyncTasks.get() == 0));
  }

  void runUntil(BooleanSupplier done) {
    // A test that hangs fails after 20 s instead of blocking.
    long deadline = System.currentTimeMillis() + 20000;
    while (true) {
      // Delivers what background threads posted, such as FileDownloader's tasks decrement and
      // LocalBroadcastManager's broadcasts.
      shadowOf(Looper.getMainLooper()).idle();
      // Android destroys a service that stopped itself
      services.values().removeIf(controller -> {
        if (shadowOf(controller.get()).isStoppedBySelf()) {
          controller.destroy();
          return true;
        }
        return false;
      });
      // One start per pass, with the looper idled before the next, so each start's broadcasts come
      // first.
      Intent intent = shadowOf(application).getNextStartedService();
      if (intent != null) {
        service(serviceClass(intent)).withIntent(intent).startCommand(0, ++startId);
      }
      else if ((done.getAsBoolean()) && (shadowOf(Looper.getMainLooper()).isIdle())) {
        return;
      }
      else if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("Still running after 20 s: " + services.keySet());
      }
      else {
        try {
          // Gives background threads time to post.
          Thread.sleep(5);
        }
        catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(Intent intent) {
    try {
      // Only an explicit intent works here; an implicit one has a null component.
      return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }
    catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  // Destroys the services it made
  void destroy() {
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
    services.clear();
  }
}
