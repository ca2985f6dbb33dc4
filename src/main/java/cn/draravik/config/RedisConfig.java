/*
 * Builds a RedisTemplate that writes keys and hash keys as strings and values and hash values as
 * Kryo bytes. Each serialize or deserialize call borrows a Kryo from the pool and returns it in a
 * finally block, even when writing or reading throws. The class name is written with each object,
 * so reads rebuild values without being told a type.
 */
package cn.draravik.config;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.esotericsoftware.kryo.util.Pool;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
public class RedisConfig {

    /**
     * String keys and hash keys; values and hash values written with Kryo.
     */
    @Bean
    public RedisTemplate<String, Object> kryoRedisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        KryoRedisSerializer kryoSerializer = new KryoRedisSerializer();
        template.setKeySerializer(RedisSerializer.string());
        template.setHashKeySerializer(RedisSerializer.string());
        template.setValueSerializer(kryoSerializer);
        template.setHashValueSerializer(kryoSerializer);
        return template;
    }

    /**
     * Kryo instances are not thread-safe, so each call takes one from a pool.
     */
    static class KryoRedisSerializer implements RedisSerializer<Object> {

        /**
         * The pool is thread-safe, holds hard references and keeps at most 16 idle instances.
         * obtain() creates a new Kryo when the pool is empty, and free() drops instances beyond
         * 16.
         */
        private final Pool<Kryo> pool = new Pool<Kryo>(true, false, 16) {
            @Override
            protected Kryo create() {
                Kryo kryo = new Kryo();
                // Unregistered classes are written by full name, so renaming or moving a cached
                // class makes older entries unreadable.
                kryo.setRegistrationRequired(false);
                kryo.setReferences(true);
                // Uses a no-arg constructor when the class has one; otherwise Objenesis builds the
                // object without running any constructor.
                kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
                return kryo;
            }
        };

        @Override
        public byte[] serialize(Object value) {
            if (value == null) {
                // Null is written as an empty array, and deserialize turns an empty array back
                // into null, so the pair round-trips.
                return new byte[0];
            }
            Kryo kryo = pool.obtain();
            // Starts with a 256-byte buffer, and -1 lets it grow without limit for large values.
            try (Output output = new Output(256, -1)) {
                kryo.writeClassAndObject(output, value);
                return output.toBytes();
            } finally {
                pool.free(kryo);
            }
        }

        @Override
        public Object deserialize(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            Kryo kryo = pool.obtain();
            try (Input input = new Input(bytes)) {
                return kryo.readClassAndObject(input);
            } finally {
                pool.free(kryo);
            }
        }
    }
}
