/*
 * Copies each bean in a collection into a new object from the supplier, using Spring BeanUtils,
 * which copies readable properties onto same-named writable ones and leaves the rest untouched.
 */
package cn.draravik.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.BeanUtils;

public class BeanCopyUtils {

    /**
     * Copy each source's properties into a new target; returns an ArrayList.
     */
    public static <S, T> List<T> copyArrays(Collection<S> sources, Supplier<T> target) {
        // A null collection throws here; an empty one yields an empty list.
        List<T> list = new ArrayList<>(sources.size());
        for (S source : sources) {
            T t = target.get();
            BeanUtils.copyProperties(source, t);
            list.add(t);
        }
        return list;
    }
}
