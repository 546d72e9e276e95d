/*
 * The growable byte buffer that a Pipe writes from and reads into. Requests are built with the put
 * methods, which append at Length(); a reply is read into Buffer() after Allow(n) has made room for
 * its n bytes, and its fields are then taken in order with getBytes and getRecLen. Text fields end
 * with a 0 byte. A record starts with its length field, two bytes, high byte first, where -1 marks
 * the end of the records.
 */
package com.draleza.cfa.transport;

/**
 * Buffer container used by the {@link Pipe} classes.
 */
public final class PipeBuffer {

    private byte[]  data = new byte[1024];
    /**
     * Bytes written by the put methods.
     */
    private int     length;
    /**
     * Read position and the end of the bytes that may be read, set by Allow.
     */
    private int     position;
    private int     limit;

    /**
     * Empties the buffer for a new request or reply.
     */
    public void Reset()
    {
        length = 0;
        position = 0;
        limit = 0;
    }

    /**
     * @return the number of bytes written
     */
    public int Length()
    {
        return length;
    }

    /**
     * @return the underlying array; the written bytes start at index 0
     */
    public byte[] Buffer()
    {
        return data;
    }

    /**
     * Makes room for a reply of n bytes, to be read into Buffer() from index 0.
     * @param n the reply length
     */
    public void Allow (int n)
    {
        ensure (n);
        position = 0;
        limit = n;
    }

    /**
     * @return true when every byte of the reply has been read
     */
    public boolean Empty()
    {
        return position >= limit;
    }

    public void putBytes (byte[] b)
    {
        ensure (length + b.length);
        System.arraycopy (b, 0, data, length, b.length);
        length += b.length;
    }

    public void putByte (byte b)
    {
        ensure (length + 1);
        data[length++] = b;
    }

    /**
     * Resets the buffer, then adds the command as a 0-terminated field.
     */
    public void putCmd (String cmd)
    {
        Reset();
        putBytes (Convert.StrToBytes (cmd));
        putByte ((byte) 0);
    }

    /**
     * Adds an int as a 0-terminated decimal field.
     */
    public void putInt (int i)
    {
        putBytes (Convert.IntToBytes (i));
        putByte ((byte) 0);
    }

    /**
     * Adds a record length field.
     */
    public void putRecLen (int l)
    {
        putByte ((byte) (l >> 8));
        putByte ((byte) l);
    }

    /**
     * @return the next field, up to its 0 byte or the end of the reply
     */
    public byte[] getBytes()
    {
        int start = position;
        while (position < limit && data[position] != 0)
            position++;
        byte[] b = new byte[position - start];
        System.arraycopy (data, start, b, 0, b.length);
        // step over the 0 byte
        if (position < limit)
            position++;
        return b;
    }

    /**
     * @return the next record length field; -1 ends the records
     */
    public int getRecLen()
    {
        int l = (short) (((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF));
        position += 2;
        return l;
    }

    private void ensure (int size)
    {
        if (size > data.length)
        {
            byte[] b = new byte[Math.max (size, data.length * 2)];
            System.arraycopy (data, 0, b, 0, length);
            data = b;
        }
    }
}
