package com.lanvovel.nf2sl.coss;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the updater and the controller.
 */
public final class Const {

    private Const() {
    }

    public static final class Protocol {

        /**
         * Character set of the watch lists and the other texts on the wire.
         */
        public static final Charset CHARSET = StandardCharsets.UTF_8;

        private Protocol() {
        }
    }
}
