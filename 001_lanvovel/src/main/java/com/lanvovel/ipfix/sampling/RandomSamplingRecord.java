package com.lanvovel.ipfix.sampling;

/**
 * Random N out of N Sampling & Unconstrained Selection Information Element.
 */
public class RandomSamplingRecord implements ISamplingRecord {

    /**
     * Written as an 8-byte value, matching the selectorId template field.
     */
    private final long selectorId;
    private final int exporterAddress;
    /**
     * K, the selected count, and the divisor when the writer derives the interval.
     */
    private final int samplingSize;
    /**
     * M, the candidate count. The writer derives the interval as M/K, for example 100/10 gives 10.
     */
    private final int samplingPopulation;

    /**
     * Values are not checked, so a size of zero or a size above the population is not rejected
     * here.
     */
    public RandomSamplingRecord(long selectorId, int exporterAddress, int samplingSize, int samplingPopulation) {
        this.selectorId = selectorId;
        this.exporterAddress = exporterAddress;
        this.samplingSize = samplingSize;
        this.samplingPopulation = samplingPopulation;
    }

    /**
     * The SelectorID is the Observation Point specific identifier of the Packet Selector
     * that is being reported.
     * @return The SelectorID is the Observation Point specific identifier of the Packet Selector.
     */
    public long getSelectorId() {
        return selectorId;
    }

    /**
     * Sampling exporter IPv4 address.
     * @return sampling exporter IPv4 address.
     */
    @Override
    public int getExporterAddress() {
        return exporterAddress;
    }

    /**
     * The number K in the unconstrained N out of M sampling, i.e., the number of packets, which are
     * selected by a Packet Selector from each set of M candidate packets. For deterministic Count Based
     * Sampling, the SamplingSize is identical to the SamplingInterval. For probabilistic n out of N Sampling,
     * the SamplingSize refers to the number of Sampling Units to be selected.
     * @return The number K in the unconstrained N out of M sampling.
     */
    public int getSamplingSize() {
        return samplingSize;
    }

    /**
     * The number M in the unconstrained N out of M sampling, i.e., the number of packets from which
     * the Packet Selector selects K consecutive packets. For deterministic Count Based Sampling, the
     * SamplingPopulation is identical to the SamplingInterval. For probabilistic n out of N Sampling, the
     * SamplingPopulation refers to the number of selection candidate Sampling Units.
     * @return number M in the unconstrained N out of M sampling.
     */
    public int getSamplingPopulation() {
        return samplingPopulation;
    }
}
