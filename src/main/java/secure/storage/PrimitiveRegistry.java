/*
 * Packs several key-handling roles into one class, where kind is fixed by the constructor and
 * decides what the two shared Object fields hold. Methods cast those fields without checking kind,
 * so each method belongs to one role: buildParameters to kind 2, buildKeyProto to kind 1, the
 * register methods to kind 5, and the custom toString to kind 0. buildKeyProto also creates a
 * throwaway kind-6 instance to use as an exactly sized byte buffer.
 */
package secure.storage;

import android.security.keystore.KeyGenParameterSpec;

import com.google.crypto.tink.shaded.protobuf.b0_2;
import com.google.crypto.tink.shaded.protobuf.h0_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.k_2;
import com.google.crypto.tink.shaded.protobuf.p_2;
import com.google.crypto.tink.shaded.protobuf.z_2;

import app.overlay.BindingKey;
import app.overlay.ConstructorBinding;
import app.overlay.InternalKeyManager;
import app.overlay.RegistryMaps;

import floatball.FloatBallController;

import keyproto.KeyDataMessage;
import keyproto.KeyMaterialKind;

import keystore.KeyStoreGuard;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import params.KeyParameters;
import params.Variant;

import wrapper.PrimitiveWrapperBase;

/**
 * 多用途的密钥相关容器，按 kind 区分用法：
 * 0 为主密钥描述（别名 + 生成参数），1 为密钥管理器与原语类型，
 * 2 为参数构建（密钥大小 + 变体），3 为 AndroidKeyStore 句柄，
 * 5 为原语构造器/包装器注册表，6 为定长字节输出缓冲。
 */
public final class PrimitiveRegistry {

    /**
     * Each kind stores a different type here, and nothing checks it on assignment, so a
     * wrong-typed non-null value only fails at a method's cast.
     */
    public Object keySize;
    public Object variant;

    public int kind;

    /**
     * Kind 6 allocates exactly size bytes and keeps the array in variant, with a p_2 built from
     * the same array in keySize. buildKeyProto passes the p_2 to a writer and then wraps the
     * array. A negative size throws at the allocation.
     */
    public PrimitiveRegistry(int size) {
        kind = 6;
        byte[] bytes = new byte[size];
        this.variant = bytes;
        this.keySize = new p_2(bytes, size);
    }

    /**
     * Void.class is accepted even when primitiveFactories is empty; any other class must be one of
     * that map's keys.
     */
    public PrimitiveRegistry(InternalKeyManager keyManager, Class primitiveClass) {
        kind = 1;
        if (!keyManager.primitiveFactories.keySet().contains(primitiveClass)
                && !Void.class.equals(primitiveClass)) {
            throw new IllegalArgumentException(
                    String.format(
                            "Given internalKeyMananger %s does not support primitive class %s",
                            keyManager.toString(), primitiveClass.getName()));
        }
        this.keySize = keyManager;
        this.variant = primitiveClass;
    }

    /**
     * 由已设置的密钥大小与变体构建参数对象，任一未设置时抛出异常。
     */
    public final KeyParameters buildParameters() throws GeneralSecurityException {
        // A null keySize casts without error, so this check is what supplies the readable message.
        // After the no-arg constructor, variant is already Variant.DEFAULT, so only a size must be
        // assigned before this succeeds.
        final Integer size = (Integer) keySize;
        if (size == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if (variant == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new KeyParameters(size, (Variant) variant);
    }

    /**
     * 解析给定密钥并重新序列化，构建包含密钥类型、序列化值与密钥材料类型的密钥数据消息。
     */
    public final KeyDataMessage buildKeyProto(k_2 key) throws GeneralSecurityException {
        try {
            // An h0_2 thrown anywhere in this outer try is rethrown as GeneralSecurityException.
            b0_2 serialized =
                    new FloatBallController(6, ((InternalKeyManager) this.keySize).keyParser())
                            .parse(key);
            z_2 builder = KeyDataMessage.newBuilder();
            String keyType = ((InternalKeyManager) this.keySize).keyType();
            builder.f();
            KeyDataMessage.setKeyType(
                    (KeyDataMessage) builder.b, keyType);

            j_2 value;
            try {
                // The int from c(null) sizes the scratch buffer exactly. The call (length, 0)
                // resolves to the (int, int) constructor, which delegates to the kind-6 one.
                int length = serialized.c(null);
                PrimitiveRegistry output = new PrimitiveRegistry(length, 0);
                serialized.g((p_2) output.keySize);
                p_2 stream = (p_2) output.keySize;
                // A nonzero c - d after g counts as a short write, so the value is only ever built
                // from a completely filled array.
                if (stream.c - stream.d != 0) {
                    throw new IllegalStateException("Did not write as much data as expected.");
                }
                value = new j_2((byte[]) output.variant);
            } catch (IOException ex) {
                // This escapes as an unchecked RuntimeException and is not converted by the outer
                // h0_2 handler.
                throw new RuntimeException(serialized.d("ByteString"), ex);
            }
            builder.f();
            KeyDataMessage.setValue(
                    (KeyDataMessage) builder.b, value);
            KeyMaterialKind materialKind = ((InternalKeyManager) this.keySize).keyMaterialType();
            builder.f();
            KeyDataMessage.setKeyMaterialType(
                    (KeyDataMessage) builder.b, materialKind);
            KeyDataMessage result = (KeyDataMessage) builder.c();
            return result;
        } catch (h0_2 e) {
            throw new GeneralSecurityException("Unexpected proto", e);
        }
    }

    /** 注册原语构造器；同一键已注册了不相等的对象时抛出异常。 */
    public final void registerPrimitiveConstructor(ConstructorBinding constructor)
            throws GeneralSecurityException {
        // The key combines keyClass and primitiveClass, so one key class can hold a separate
        // constructor for each primitive. Equality must hold in both directions: re-registering an
        // equal object does nothing, while a different one throws and leaves the map unchanged.
        BindingKey key = new BindingKey(constructor.keyClass, constructor.primitiveClass);
        Map constructors = (Map) this.keySize;
        if (constructors.containsKey(key)) {
            ConstructorBinding existingConstructor = (ConstructorBinding) ((Map) this.keySize).get(key);
            if (!existingConstructor.equals(constructor) || !constructor.equals(existingConstructor)) {
                throw new GeneralSecurityException(
                        "Attempt to register non-equal PrimitiveConstructor object for already existing object of"
                                + " type: "
                                + key);
            }
        } else {
            ((Map) this.keySize).put(key, constructor);
        }
    }

    /** 注册原语包装器；同一原语类型已注册了不相等的包装器时抛出异常。 */
    public final void registerPrimitiveWrapper(PrimitiveWrapperBase wrapper)
            throws GeneralSecurityException {
        if (wrapper == null) {
            throw new NullPointerException("wrapper must be non-null");
        } else {
            // The key is only the primitive class, so each primitive has at most one wrapper,
            // under the same both-way equality rule.
            Class primitiveClass = wrapper.primitiveClass();
            if (((Map) this.variant).containsKey(primitiveClass)) {
                PrimitiveWrapperBase existing = (PrimitiveWrapperBase) ((Map) this.variant).get(primitiveClass);
                if (!existing.equals(wrapper) || !wrapper.equals(existing)) {
                    throw new GeneralSecurityException(
                            "Attempt to register non-equal PrimitiveWrapper object or input class object for"
                                    + " already existing object of type"
                                    + primitiveClass);
                }
            } else {
                ((Map) this.variant).put(primitiveClass, wrapper);
            }
        }
    }


    /**
     * kind 为 0 时输出主密钥别名以及该别名是否存在于 AndroidKeyStore。
     */
    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                StringBuilder build = new StringBuilder("MasterKey{keyAlias=")
                        .append((String) this.keySize)
                        .append(", isKeyStoreBacked=");
                boolean hasKey = false;
                try {
                    // The keystore is loaded on every call and all failures are swallowed.
                    // isKeyStoreBacked is therefore false both when the alias is absent and when
                    // the keystore cannot load.
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    hasKey = ks.containsAlias((String) this.keySize);
                } catch (KeyStoreException
                        | CertificateException
                        | NoSuchAlgorithmException
                        | IOException ignored) {
                }
                build.append(hasKey).append("}");
                return build.toString();
            default:
                return super.toString();
        }
    }

    public PrimitiveRegistry(RegistryMaps registry) {
        kind = 5;
        // Copying into new HashMaps means later registrations never write into registry's own
        // maps.
        keySize = new HashMap(registry.constructors);
        variant = new HashMap(registry.wrappers);
    }

    public PrimitiveRegistry() {
        this(2, null);
    }

    public PrimitiveRegistry(int kind, Object cls) {
        this.kind = kind;
        if (kind != 3) {
            // Only 3 and 5 get their own setup. Any other value, including 0, 1 and 6, keeps that
            // kind but gets kind 2's null size and Variant.DEFAULT.
            if (kind != 5) {
                this.keySize = null;
                this.variant = Variant.DEFAULT;
                return;
            }

            this.keySize = new HashMap();
            this.variant = new HashMap();

            return;
        }

        this.keySize = null;
        this.variant = null;
        Object extraData = KeyStoreGuard.LOCK;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.variant = keyStore;
            keyStore.load(null);

        } catch (GeneralSecurityException
                | IOException th) {
            // A load failure means no instance is returned, so a kind-3 object always holds a
            // loaded keystore.
            throw new IllegalStateException(th);
        }

    }

    public PrimitiveRegistry(KeyGenParameterSpec keygenParameterSpec, String keyAlias) {
        this.kind = 0;
        this.keySize = keyAlias;
        this.variant = keygenParameterSpec;
    }

    public PrimitiveRegistry(int size, int unused) {
        // The second int is ignored. It only makes an int pair resolve here instead of to (int,
        // Object).
        this(size);
    }
}
