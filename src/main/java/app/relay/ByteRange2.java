/*
 * Holds the byte window a relay session streams: the next offset to send, an inclusive last-byte
 * limit, a total length and the range response type. It keeps these in public fields with plain
 * getters and setters.
 */
package app.relay;

public class ByteRange2 {
    public long offset   = 0;
    /**
     * Inclusive index of the last byte to send; callers compare the offset against limit + 1.
     */
    public long limit    = 0;
    public long totalLength = 0;
    public RangeResponseType responseType = RangeResponseType.NORMAL_RESPONSE;

    public ByteRange2() {
    }

    public long getLimit() {
        return limit;

    }

    public long getOffset() {
        return offset;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public RangeResponseType getResponseType() {
        return responseType;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public void setResponseType(RangeResponseType responseType) {
        this.responseType = responseType;

    }
}
