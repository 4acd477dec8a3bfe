/*
 * Abstract map type over AbstractMap that declares seven abstract hooks, one taking a Comparable
 * key; subclasses supply all behaviour.
 */
package com.google.crypto.tink.shaded.protobuf;

import java.util.AbstractMap;

public abstract class l1 extends AbstractMap {

  public abstract void a();

  public abstract void b();

  public abstract Object c(Object p0);

  public abstract Object d(Comparable p0, Object p1);

  public abstract Object e(Object p0);

  public abstract Object f(int p0);

  public abstract int g();

}
