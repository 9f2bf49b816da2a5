/*
 * Pairs a supplemental data type code with its bytes, set once by the constructor without checks,
 * so the data may be null and the array is kept as passed.
 */
package fm.icelink;

class TLSSupplementalDataEntry
{
    private byte[] _data;
    public byte[] getData()
    {
    	return this._data;
    }
    private int _dataType;
    public int getDataType()
    {
    	return this._dataType;
    }

    private void setData(byte[] value) {
    	_data = value;
    }
    private void setDataType(int value) {
    	_dataType = value;
    }

    public TLSSupplementalDataEntry(int dataType, byte[] data)
    {
        this.setDataType(dataType);
        this.setData(data);
    }
}
