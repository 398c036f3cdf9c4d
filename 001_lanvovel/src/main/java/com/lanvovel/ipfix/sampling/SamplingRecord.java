package com.lanvovel.ipfix.sampling;

/**
 * Common sampling record.
 */
public class SamplingRecord implements ISamplingRecord {

    private final int exporterAddress;
    /**
     * Written as a single byte by SamplingWriter.
     */
    private final byte samplerId;
    /**
     * A value of 1 means every object is taken. N above 1 means one in N.
     */
    private final int samplingInterval;

    /**
     * Values are not checked here and go to the wire as given.
     */
    public SamplingRecord(int exporterAddress, byte samplerId, int samplingInterval) {
        this.exporterAddress = exporterAddress;
        this.samplerId = samplerId;
        this.samplingInterval = samplingInterval;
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
     * The unique identifier of the physical or virtual sampler or a probabilistic selector
     * defined in a reported observation domain.
     * @return the unique identifier of the sampler.
     */
    public byte getSamplerId() {
        return samplerId;
    }

    /**
     * Number (N) of the sampled object (i.e., Records or Packets). If the value of
     * SamplingInterval is set to 1 (i.e., only one out of one object, packet or flow
     * is sampled), no sampling is performed. If the value of SamplingInterval is
     * set to N greater than 1, only one out of N Sampling Units is selected.
     */
    public int getSamplingInterval() {
        return samplingInterval;
    }
}
