/*
 * Collects bytes in an array that doubles its capacity when full; toByteArray and toString read
 * only the first size bytes.
 */
package upnp.transport;

public class ByteBuilder {

  public byte[] buffer;
  public int capacity = 1024;
  public int size;

  public void append(byte b) {
    if (size >= this.capacity) {
      this.grow();
    }

    this.buffer[size] = b;
    ++this.size;
  }

  public final void grow() {
    this.resize(capacity * 2);
  }

  public ByteBuilder() {
    this.buffer = new byte[capacity];
  }

  public byte[] toByteArray() {
    return java.util.Arrays.copyOf(this.buffer, this.size);
  }

  /**
   * A capacity below size is ignored, so stored bytes are never cut.
   */
  public void resize(int newCapacity) {
    if (newCapacity < this.size) {
      return;
    }

    this.capacity = newCapacity;
    byte[] newBuffer = new byte[capacity];
    System.arraycopy(this.buffer, 0, newBuffer, 0, size);
    this.buffer = newBuffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(this.buffer.length);
    for (int i = 0; i < size; i++) {
      // Masking with 0xFF maps byte -1 to char 255, not a negative value.
      sb.append((char) (this.buffer[i] & 0xFF));
    }
    return sb.toString();
  }
}
