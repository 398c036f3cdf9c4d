package com.lanvovel.ipfix.sampling;

/**
 * Probabilistic sampling record. Based on SamplingProbability, the probability is used for a correct internal
 * calculation of the SamplingPacketInterval by multiplying the SamplingPacketInterval by 1/SamplingProbability.
 */
public class ProbabilisticSamplingRecord implements ISamplingRecord {

    /**
     * Written as an 8-byte value, matching the selectorId field of the probabilistic options
     * template.
     */
    private final long selectorId;
    private final int exporterAddress;
    /**
     * Stored as given. The writer also derives the interval from it, for example 0.25 becomes 4.
     */
    private final double samplingProbability;

    /**
     * Values are not checked here, so a probability of zero or below still reaches the writer.
     */
    public ProbabilisticSamplingRecord(long selectorId, int exporterAddress, double samplingProbability) {
        this.selectorId = selectorId;
        this.exporterAddress = exporterAddress;
        this.samplingProbability = samplingProbability;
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
     * Sampling probability.
     * Each selection candidate packet has the same probability of being selected.
     * Probability = 1/SamplingPacketInterval.
     * @return sampling probability (SamplingProbability).
     */
    public double getSamplingProbability() {
        return samplingProbability;
    }
}
