/*
 * Holds one parsed Range spec; getRangeList fills it, leaving 0 for the bound an open range lacks
 * and setting the type from which bounds were given.
 */
package app.relay;

public class ByteRange {
  public enum RangeType {
    INCLUSIVE_RANGE,
    START_RANGE,
    END_RANGE,
    SINGLE_BYTE_RANGE
  }

  public long end = 0;
  public long start = 0;
  public RangeType type;

  public long getEnd() {
    return this.end;
  }

  public RangeType getType() {
    return this.type;
  }

  public long getStart() {
    return this.start;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public void setType(RangeType type) {
    this.type = type;
  }

  public void setStart(long start) {
    this.start = start;
  }
}
