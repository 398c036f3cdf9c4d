package com.lanvovel.updater.agent.snmp;

public enum EdgePortState {
    /** Edge, auto */
    EDGE,
    /** Don't consider port as edge, port can still be detected as edge if L2 packets not received on it long enough */
    NOT_EDGE,
    /** L2 packets disabled, that is considered as the same as edge and no more STP messages are coming */
    BPDU_FILTERED,
    /**
     * State not determined or not reported.
     */
    UNKNOWN
}
