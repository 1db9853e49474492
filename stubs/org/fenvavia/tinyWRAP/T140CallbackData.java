/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): real-time text data. */
package org.fenvavia.tinyWRAP;

public class T140CallbackData {
  private final tmedia_t140_data_type_t type;
  private final byte[] data;

  T140CallbackData(tmedia_t140_data_type_t type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  public tmedia_t140_data_type_t getType() {
    return type;
  }

  public byte[] getData() {
    return data.clone();
  }
}
