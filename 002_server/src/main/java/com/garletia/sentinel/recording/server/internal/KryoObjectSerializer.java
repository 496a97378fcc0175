package com.garletia.sentinel.recording.server.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Our own serializer, registered as "kryo.serializer": writes each object with its class through
 * Kryo. Classes need no registration, and those without a no-arg constructor are still created on
 * read.
 */
public class KryoObjectSerializer implements ObjectSerializer, SerializationProtocol {

  /**
   * A Kryo instance is not thread-safe, so each thread gets its own.
   */
  private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
    Kryo kryo = new Kryo();
    kryo.setRegistrationRequired(false);
    kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    return kryo;
  });

  @Override
  public SerializationProtocol getInternalProtocol() {
    return this;
  }

  @Override
  public byte[] serialize(Object object) {
    Output output = new Output(256, -1);
    KRYO.get().writeClassAndObject(output, object);
    return output.toBytes();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T deserialize(byte[] bytes) {
    return (T) KRYO.get().readClassAndObject(new Input(bytes));
  }
}
