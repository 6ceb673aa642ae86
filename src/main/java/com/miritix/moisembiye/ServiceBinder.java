package com.miritix.moisembiye;

import android.os.Binder;

/**
 * The Binder a bound client gets the service from
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
