/*
 * Holds 26 optional sub-message fields. Each field is paired with one bit of b_3 and with a
 * has/get method pair, where the has method tests the bit and the get method returns the field.
 * Writing goes through a(output). It first runs c() to compute and cache the encoded size in D. It
 * then hands each present field and its field number to output.a, in ascending field-number order.
 * C caches the result of ac(). A single shared default instance, returned by a(), gives every
 * field its type's a() value but keeps b_3 at zero, so every has method on it returns false.
 */
package cn.jpush.a.a;

import java.io.IOException;

// Generated protocol message; each optional sub-message has one presence bit in b_3
public final class ab extends com.google.protobuf.jpush.h {
    /**
     * Shared default instance; the static block below fills its fields after this initializer
     * runs.
     */
    private static final ab a = new ab();
    /**
     * The sub-message fields are package-visible. Within this class, only the static block writes
     * them, and only on the default instance.
     */
    ai A;
    as B;
    /**
     * Presence bits run from bit 0 (1) for c up to bit 25 (0x2000000) for B, in the order c, d_2,
     * e_2 … z, A, B.
     */
    int b_3;
    bl c;
    bn d_2;
    bi e_2;
    be f_2;
    d g;
    h h_2;
    j i;
    o j_2;
    s k;
    m l;
    q m_2;
    u n;
    ba o_2;
    aq p;
    bc q_2;
    ay r;
    b s_2;
    f t;
    af u_2;
    bp v;
    am w;
    aw x;
    ak y;
    au z;
    /**
     * Cache for ac(): -1 before its first call, then 1; no other value is ever stored.
     */
    private byte C = -1;
    /**
     * Cached encoded size. -1 means not yet computed; c() stores the sum here on its first call.
     */
    private int D = -1;

    static {
        // Each field of the default gets its type's a() result instead of staying null, while b_3
        // stays 0.
        a.c = bl.a();
        a.d_2 = bn.a();
        a.e_2 = bi.a();
        a.f_2 = be.a();
        a.g = d.a();
        a.h_2 = h.a();
        a.i = j.a();
        a.j_2 = o.a();
        a.k = s.a();
        a.l = m.a();
        a.m_2 = q.a();
        a.n = u.a();
        a.o_2 = ba.a();
        a.p = aq.a();
        a.q_2 = bc.a();
        a.r = ay.a();
        a.s_2 = b.a();
        a.t = f.a();
        a.u_2 = af.a();
        a.v = bp.a();
        a.w = am.a();
        a.x = aw.a();
        a.y = ak.a();
        a.z = au.a();
        a.A = ai.a();
        a.B = as.a();
    }

    /**
     * Used only for the shared default, so b_3 and every field start at their Java defaults.
     */
    private ab() {}

    /**
     * The builder argument is not read; nothing is copied from it here.
     */
    private ab(ac builder) {
        super((byte) 0);
    }

    /**
     * The byte parameter is not read. This package-visible overload only forwards to the private
     * constructor, which lets code in the same package reach it.
     */
    ab(ac builder, byte marker) {
        this(builder);
    }

    public static ab a() {
        return a;
    }

    public static ac a(ab prototype) {
        // Takes the ac returned by ac.access$4900(), the same one ad() returns, passes the
        // prototype to its a, and returns that result.
        return ac.access$4900().a(prototype);
    }

    public static ac ad() {
        return ac.access$4900();
    }

    public final boolean A() {
        return (b_3 & 0x1000) == 4096;
    }

    public final ba B() {
        return o_2;
    }

    public final boolean C() {
        return (b_3 & 0x2000) == 8192;
    }

    public final aq D() {
        return p;
    }

    public final boolean E() {
        return (b_3 & 0x4000) == 16384;
    }

    public final bc F() {
        return q_2;
    }

    public final boolean G() {
        return (b_3 & 0x8000) == 32768;
    }

    public final ay H() {
        return r;
    }

    public final boolean I() {
        return (b_3 & 0x10000) == 65536;
    }

    public final b J() {
        return s_2;
    }

    public final boolean K() {
        return (b_3 & 0x20000) == 131072;
    }

    public final f L() {
        return t;
    }

    public final boolean M() {
        return (b_3 & 0x40000) == 262144;
    }

    public final af N() {
        return u_2;
    }

    public final boolean O() {
        return (b_3 & 0x80000) == 524288;
    }

    public final bp P() {
        return v;
    }

    public final boolean Q() {
        return (b_3 & 0x100000) == 1048576;
    }

    public final am R() {
        return w;
    }

    public final boolean S() {
        return (b_3 & 0x200000) == 2097152;
    }

    public final aw T() {
        return x;
    }

    public final boolean U() {
        return (b_3 & 0x400000) == 4194304;
    }

    public final ak V() {
        return y;
    }

    public final boolean W() {
        return (b_3 & 0x800000) == 8388608;
    }

    public final au X() {
        return z;
    }

    public final boolean Y() {
        return (b_3 & 0x1000000) == 16777216;
    }

    public final ai Z() {
        return A;
    }

    @Override
    public final void a(com.google.protobuf.jpush.e output) throws IOException {
        // c() runs first only to fill D, so the size is cached before any field reaches output;
        // its return value is dropped.
        c();
        // A field is passed only when its bit is set. Bits 0 to 15 carry field numbers 1 to 16,
        // that is, the bit index plus one.
        if ((b_3 & 1) == 1) {
            output.a(1, this.c);
        }
        if ((b_3 & 2) == 2) {
            output.a(2, d_2);
        }
        if ((b_3 & 4) == 4) {
            output.a(3, e_2);
        }
        if ((b_3 & 8) == 8) {
            output.a(4, f_2);
        }
        if ((b_3 & 0x10) == 16) {
            output.a(5, g);
        }
        if ((b_3 & 0x20) == 32) {
            output.a(6, h_2);
        }
        if ((b_3 & 0x40) == 64) {
            output.a(7, i);
        }
        if ((b_3 & 0x80) == 128) {
            output.a(8, j_2);
        }
        if ((b_3 & 0x100) == 256) {
            output.a(9, k);
        }
        if ((b_3 & 0x200) == 512) {
            output.a(10, l);
        }
        if ((b_3 & 0x400) == 1024) {
            output.a(11, m_2);
        }
        if ((b_3 & 0x800) == 2048) {
            output.a(12, n);
        }
        if ((b_3 & 0x1000) == 4096) {
            output.a(13, o_2);
        }
        if ((b_3 & 0x2000) == 8192) {
            output.a(14, p);
        }
        if ((b_3 & 0x4000) == 16384) {
            output.a(15, q_2);
        }
        if ((b_3 & 0x8000) == 32768) {
            output.a(16, r);
        }
        // From here the field numbers jump. Bit 16 goes out as field 18, bits 17 and 18 as 19 and
        // 20, bit 19 as 23, and bits 20 to 25 as 31 to 36. Numbers 17, 21, 22 and 24 to 30 are
        // never written.
        if ((b_3 & 0x10000) == 65536) {
            output.a(18, s_2);
        }
        if ((b_3 & 0x20000) == 131072) {
            output.a(19, t);
        }
        if ((b_3 & 0x40000) == 262144) {
            output.a(20, u_2);
        }
        if ((b_3 & 0x80000) == 524288) {
            output.a(23, v);
        }
        if ((b_3 & 0x100000) == 1048576) {
            output.a(31, w);
        }
        if ((b_3 & 0x200000) == 2097152) {
            output.a(32, x);
        }
        if ((b_3 & 0x400000) == 4194304) {
            output.a(33, y);
        }
        if ((b_3 & 0x800000) == 8388608) {
            output.a(34, z);
        }
        if ((b_3 & 0x1000000) == 16777216) {
            output.a(35, A);
        }
        if ((b_3 & 0x2000000) == 33554432) {
            output.a(36, B);
        }
    }

    public final boolean aa() {
        return (b_3 & 0x2000000) == 33554432;
    }

    public final as ab() {
        return B;
    }

    public final boolean ac() {
        // C only ever holds -1 or 1, so this returns true on every call; the first call moves C
        // from -1 to 1.
        boolean initialized = true;
        byte state = C;
        if (state != -1) {
            if (state != 1) {
                initialized = false;
            }
        } else {
            C = 1;
        }
        return initialized;
    }

    /**
     * Bit 0 pairs with c and d(). The later pairs keep the same bit order: e()/f() use bit 1 and
     * d_2, and so on up to aa()/ab() for bit 25 and B.
     */
    public final boolean b() {
        return (b_3 & 1) == 1;
    }

    @Override
    public final int c() {
        int size = D;
        // Computed only once. Later calls return D unchanged, so the size reflects b_3 and the
        // fields as they stood at the first call.
        if (size == -1) {
            size = 0;
            // Example: with b_3 = 0x1001 (4097), only bits 0 and 12 pass, so size is e.b(1, c) +
            // e.b(13, o_2). These use the same field numbers as a(output).
            if ((b_3 & 1) == 1) {
                size = com.google.protobuf.jpush.e.b(1, c) + 0;
            }
            if ((b_3 & 2) == 2) {
                size += com.google.protobuf.jpush.e.b(2, d_2);
            }
            if ((b_3 & 4) == 4) {
                size += com.google.protobuf.jpush.e.b(3, e_2);
            }
            if ((b_3 & 8) == 8) {
                size += com.google.protobuf.jpush.e.b(4, f_2);
            }
            if ((b_3 & 0x10) == 16) {
                size += com.google.protobuf.jpush.e.b(5, g);
            }
            if ((b_3 & 0x20) == 32) {
                size += com.google.protobuf.jpush.e.b(6, h_2);
            }
            if ((b_3 & 0x40) == 64) {
                size += com.google.protobuf.jpush.e.b(7, this.i);
            }
            if ((b_3 & 0x80) == 128) {
                size += com.google.protobuf.jpush.e.b(8, j_2);
            }
            if ((b_3 & 0x100) == 256) {
                size += com.google.protobuf.jpush.e.b(9, k);
            }
            if ((b_3 & 0x200) == 512) {
                size += com.google.protobuf.jpush.e.b(10, l);
            }
            if ((b_3 & 0x400) == 1024) {
                size += com.google.protobuf.jpush.e.b(11, m_2);
            }
            if ((b_3 & 0x800) == 2048) {
                size += com.google.protobuf.jpush.e.b(12, n);
            }
            if ((b_3 & 0x1000) == 4096) {
                size += com.google.protobuf.jpush.e.b(13, o_2);
            }
            if ((b_3 & 0x2000) == 8192) {
                size += com.google.protobuf.jpush.e.b(14, p);
            }
            if ((b_3 & 0x4000) == 16384) {
                size += com.google.protobuf.jpush.e.b(15, q_2);
            }
            if ((b_3 & 0x8000) == 32768) {
                size += com.google.protobuf.jpush.e.b(16, r);
            }
            if ((b_3 & 0x10000) == 65536) {
                size += com.google.protobuf.jpush.e.b(18, s_2);
            }
            if ((b_3 & 0x20000) == 131072) {
                size += com.google.protobuf.jpush.e.b(19, t);
            }
            if ((b_3 & 0x40000) == 262144) {
                size += com.google.protobuf.jpush.e.b(20, u_2);
            }
            if ((b_3 & 0x80000) == 524288) {
                size += com.google.protobuf.jpush.e.b(23, v);
            }
            if ((b_3 & 0x100000) == 1048576) {
                size += com.google.protobuf.jpush.e.b(31, w);
            }
            if ((b_3 & 0x200000) == 2097152) {
                size += com.google.protobuf.jpush.e.b(32, x);
            }
            if ((b_3 & 0x400000) == 4194304) {
                size += com.google.protobuf.jpush.e.b(33, y);
            }
            if ((b_3 & 0x800000) == 8388608) {
                size += com.google.protobuf.jpush.e.b(34, z);
            }
            if ((b_3 & 0x1000000) == 16777216) {
                size += com.google.protobuf.jpush.e.b(35, A);
            }
            if ((b_3 & 0x2000000) == 33554432) {
                size += com.google.protobuf.jpush.e.b(36, B);
            }
            D = size;
        }
        return size;
    }

    public final bl d() {
        return c;
    }

    public final boolean e() {
        return (b_3 & 2) == 2;
    }

    public final bn f() {
        return d_2;
    }

    public final boolean g() {
        return (b_3 & 4) == 4;
    }

    public final bi h() {
        return e_2;
    }

    public final boolean i() {
        return (b_3 & 8) == 8;
    }

    public final be j() {
        return f_2;
    }

    public final boolean k() {
        return (b_3 & 0x10) == 16;
    }

    public final d l() {
        return g;
    }

    public final boolean m() {
        return (b_3 & 0x20) == 32;
    }

    public final h n() {
        return h_2;
    }

    public final boolean o() {
        return (b_3 & 0x40) == 64;
    }

    public final j p() {
        return i;
    }

    public final boolean q() {
        return (b_3 & 0x80) == 128;
    }

    public final o r() {
        return j_2;
    }

    public final boolean s() {
        return (b_3 & 0x100) == 256;
    }

    public final s t() {
        return k;
    }

    public final boolean u() {
        return (b_3 & 0x200) == 512;
    }

    public final m v() {
        return l;
    }

    public final boolean w() {
        return (b_3 & 0x400) == 1024;
    }

    public final q x() {
        return m_2;
    }

    /**
     * Bit 11 (0x800) pairs with n, which a(output) sends as field 12.
     */
    public final boolean y() {
        return (b_3 & 0x800) == 2048;
    }

    public final u z() {
        return n;
    }
}
