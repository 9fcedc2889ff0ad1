/*
 * Serves several unrelated roles, picked by the constructor and recorded in kind, with components
 * and cache holding whatever that role needs. The no-argument form is a synchronized map from c0_2
 * keys to m_2 values, and adding a new key clears an AtomicReference cache. The pn1 form searches
 * a block of input bytes for marker value 442 and returns a jw2 result near a target time. With
 * kind 3, e chains a list of items and j forwards failures. c builds a message map.
 */
package room;

import com.google.android.gms.internal.ads.ap1;
import com.google.android.gms.internal.ads.bf_2;
import com.google.android.gms.internal.ads.er0;
import com.google.android.gms.internal.ads.g6_2;
import com.google.android.gms.internal.ads.h6_2;
import com.google.android.gms.internal.ads.hh0;
import com.google.android.gms.internal.ads.hz1;
import com.google.android.gms.internal.ads.ih0;
import com.google.android.gms.internal.ads.jh0;
import com.google.android.gms.internal.ads.jw2;
import com.google.android.gms.internal.ads.kh0;
import com.google.android.gms.internal.ads.kj1;
import com.google.android.gms.internal.ads.kw2;
import com.google.android.gms.internal.ads.nw2;
import com.google.android.gms.internal.ads.nz1;
import com.google.android.gms.internal.ads.pn1;
import com.google.android.gms.internal.ads.ry0;
import com.google.android.gms.internal.ads.s42;
import com.google.android.gms.internal.ads.t90;
import com.google.android.gms.internal.ads.tx0;
import com.google.android.gms.internal.ads.w40;

import h3.m_2;
import h3.y;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import r7.a0_2;

import x3.c0_2;

public final class ServiceRegistry implements kw2, hz1, t90 {

    /**
     * Only e and j read this, where 3 takes the special branch; the first two constructors fix it
     * at 1 and 2, which fall to the default branches.
     */
    public final int kind;
    /**
     * Typed Object and cast in each method, so calling a method meant for another role fails with
     * ClassCastException.
     */
    public final Object components;
    public final Object cache;


    public ServiceRegistry() {
        this.kind = 1;
        HashMap<c0_2, m_2> serviceRegistry = new HashMap<>(64);
        this.components = serviceRegistry;
        AtomicReference<Object> cache = new AtomicReference<>();
        this.cache = cache;
    }

    public ServiceRegistry(pn1 adjuster) {
        this.kind = 2;
        this.components = adjuster;
        this.cache = new kj1();
    }

    /**
     * The two general constructors differ only in argument order: this one takes cache first, the
     * next one takes components first.
     */
    public ServiceRegistry(Object cacheValue, int kind, Object componentsValue) {
        this.kind = kind;
        this.cache = cacheValue;
        this.components = componentsValue;
    }

    public ServiceRegistry(Object componentsValue, Object cacheValue, int kind) {
        this.kind = kind;
        this.components = componentsValue;
        this.cache = cacheValue;
    }

    /**
     * Clears the cache only when the key was absent. Registering type A twice clears it once, and
     * the second put replaces the value without touching the cache. A t3.l_2 value then receives
     * provider through a, still under the lock.
     */
    public final void register(h3.h_2 type, m_2 value, y provider) {
        synchronized (this) {
            c0_2 key = new c0_2(type, false);
            Object previous = ((HashMap) this.components).put(key, value);
            if (previous == null) {
                AtomicReference cache = (AtomicReference) this.cache;
                cache.set(null);
            }
            if (value instanceof t3.l_2) {
                t3.l_2 resolvable = (t3.l_2) value;
                resolvable.a(provider);
            }
        }
    }

    /**
     * Same as register, but the key is built with the flag true and no provider is passed on.
     */
    public final void registerByClass(Class c, m_2 value) {
        synchronized (this) {
            c0_2 key = new c0_2(c, true);
            Object previous = ((HashMap) this.components).put(key, value);
            if (previous == null) {
                AtomicReference cache = (AtomicReference) this.cache;
                cache.set(null);
            }
        }
    }

    public final m_2 lookup(h3.h_2 type) {
        synchronized (this) {
            c0_2 key = new c0_2(type, false);
            return (m_2) ((HashMap) this.components).get(key);
        }
    }

    public final m_2 lookupByClass(Class c) {
        synchronized (this) {
            c0_2 key = new c0_2(c, true);
            return (m_2) ((HashMap) this.components).get(key);
        }
    }

    @Override
    public final void o() {
        kj1 buffer = (kj1) this.cache;
        byte[] bytes = ap1.f;
        buffer.c(bytes, 0);
    }

    /**
     * Reads up to 20000 bytes from input.d into the buffer; with d at 1,000,000 and c at
     * 1,010,000, only 10,000 bytes are read. It then walks them for the best jw2 relative to
     * positionUs.
     */
    @Override
    public final jw2 a(nw2 input, long positionUs) {
        long startPosition = input.d;
        int bytesToSearch = (int) Math.min(20000L, input.c - startPosition);
        kj1 buffer = (kj1) this.cache;
        buffer.b(bytesToSearch);
        input.C(buffer.a, 0, bytesToSearch, false);
        int lastPackEnd = -1;
        int lastPackStart = -1;
        long lastTimeUs = -9223372036854775807L;

        while (true) {
            int limit = buffer.c;
            int position = buffer.b;
            // Out of data: return the last time seen with the offset just after its pack, or jw2.d
            // if no time was found.
            if (limit - position < 4) {
                return lastTimeUs != -9223372036854775807L ? new jw2(lastTimeUs, startPosition + lastPackEnd, -2) : jw2.d;
            }
            if (g6_2.d(buffer.a, position) != 442) {
                buffer.f(1);
                continue;
            }
            buffer.f(4);
            long pts = h6_2.a(buffer);
            if (pts != -9223372036854775807L) {
                long timeUs = ((pn1) this.components).b(pts);
                // Overshot the target: if this is the first time found, return it at the block
                // start; otherwise return the start of the previous pack.
                if (timeUs > positionUs) {
                    if (lastTimeUs == -9223372036854775807L) {
                        return new jw2(timeUs, startPosition, -1);
                    }
                    return jw2.a(startPosition + lastPackStart);
                }
                // Close enough: with positionUs at 5,000,000, a time of 4,950,000 returns here
                // because 5,050,000 exceeds the target, while 4,800,000 is recorded and the scan
                // goes on.
                if (100000L + timeUs > positionUs) {
                    return jw2.a(startPosition + buffer.b);
                }
                lastPackStart = buffer.b;
                lastTimeUs = timeUs;
            }

            // Skip past the rest of the pack; on truncated data jump to the limit.
            int end = buffer.c;
            skipped:
            {
                truncated:
                {
                    // Needs ten bytes: nine are skipped, then the low three bits of the value from
                    // m give how many more to skip.
                    if (end - buffer.b >= 10) {
                        buffer.f(9);
                        int skipLength = buffer.m() & 7;
                        if (buffer.c - buffer.b >= skipLength) {
                            buffer.f(skipLength);
                            if (buffer.c - buffer.b >= 4) {
                                // An optional 443 unit comes next; its length from p is skipped
                                // whole, or the pack counts as truncated.
                                if (g6_2.d(buffer.a, buffer.b) == 443) {
                                    buffer.f(4);
                                    int headerLength = buffer.p();
                                    if (buffer.c - buffer.b < headerLength) {
                                        break truncated;
                                    }
                                    buffer.f(headerLength);
                                }
                                // Skips each following unit whose code has 1 in its upper 24 bits,
                                // other than 441 and 442, clamping each length to the limit.
                                while (true) {
                                    if (buffer.c - buffer.b < 4) {
                                        break skipped;
                                    }
                                    int code = g6_2.d(buffer.a, buffer.b);
                                    if (code == 442 || code == 441 || code >>> 8 != 1) {
                                        break skipped;
                                    }
                                    buffer.f(4);
                                    if (buffer.c - buffer.b < 2) {
                                        // This break only leaves the inner loop, so the pack is
                                        // then handled like truncated data.
                                        break;
                                    }
                                    int packetLength = buffer.p();
                                    buffer.e(Math.min(buffer.c, buffer.b + packetLength));
                                }
                            }
                        }
                    }
                }
                // Moving to the limit makes the next pass find fewer than four bytes and return.
                buffer.e(end);
            }
            lastPackEnd = buffer.b;
        }
    }

    /**
     * For kind 3, obj is an hh0 whose list a is folded in order into one nz1, starting from
     * s42.m(null). Each item is added through s42.k with a jh0 Throwable handler and then s42.p,
     * all on adjusted.a, and s42.t attaches the final step. A null or empty list just runs ih0 on
     * adjusted.a. Other kinds set x on the tx0 and pass the components string to owner.p.d.
     */
    @Override
    public void e(Object obj) {
        switch(this.kind) {
            case 3:
                hh0 result = (hh0) obj;
                kh0 adjusted = (kh0) this.cache;
                List items = result.a;
                hz1 callback = (hz1) this.components;
                if(items != null && !items.isEmpty()) {
                    nz1 chain = s42.m(null);

                    for (nz1 next : (List<nz1>) items) {
                        chain = s42.p(s42.k(chain, Throwable.class, new jh0(0, callback), adjusted.a), new a0_2(adjusted, callback, next, 1), adjusted.a);
                    }

                    s42.t(chain, new x6.a0_2(adjusted, callback), adjusted.a);
                    return;
                }

                adjusted.a.execute(new ih0(callback));
                return;
            default:
                tx0 target = (tx0) obj;
                ry0 owner = (ry0) this.cache;
                String value = (String) this.components;
                target.x = true;
                owner.p.d(value);
        }
    }

    /**
     * Kind 3 reports the error to the components callback first, then runs bf_2 on w40.e; other
     * kinds ignore it.
     */
    @Override
    public final void j(Throwable error) {
        switch(this.kind) {
            case 3:
                hz1 callback = (hz1) this.components;
                callback.j(error);
                kh0 adjusted = (kh0) this.cache;
                w40.e.execute(new bf_2(2, adjusted));
                return;
            default:
                return;
        }
    }

    /**
     * Ignores v and kind; the message always carries messageType htmlLoaded and the id from the
     * cache map, which is null when that map has no id.
     */
    @Override
    public final void c(boolean v) {
        er0 mHandler = (er0) this.components;
        Map<String, String> mParams = (Map) this.cache;
        HashMap message = new HashMap();
        String messageType = "messageType";
        String value = "htmlLoaded";
        message.put(messageType, value);
        value = (String) mParams.get("id");
        message.put("id", value);
        mHandler.b.b(message);
    }
}
