/*
 * Plain holder of two public String fields and one public int field, with no behaviour.
 */
package com.zalrator.vocodelibrary.audio;

public class WavDescriptor
{
    public String friendlyName;
    public String fileId;
    public int imageId;
}
