/*
 * Supplies the cells of the sound gallery from a list of WavDescriptor built once in the
 * constructor by parsing R.xml.wav_files. Each wav element becomes one descriptor: imageid is
 * resolved to a drawable resource id, wavname becomes fileId and nicename becomes friendlyName.
 * getView inflates or reuses a gallery_item cell and fills its image and caption from the
 * descriptor at that position. The gallery background resource comes from the VocodeGallery
 * styleable; getView applies it to new cells when enabled, and onSelect restores it on lastView.
 */
package com.zalrator.vocodelibrary.audio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;

import java.util.ArrayList;

public class AudioImageAdapter extends BaseAdapter
{
  /**
   * Tag and attribute names are lower-cased before comparing, so the XML matches regardless of
   * case.
   */
  private static final String XML_WAV_TAG = "wav";
  private static final String XML_IMAGE_ATTRIBUTE = "imageid";
  private static final String XML_WAV_ATTRIBUTE = "wavname";
  private static final String XML_NAME_ATTRIBUTE = "nicename";
  
  private Context context;
  /**
   * Resource id from the styleable, or 0 when it defines none.
   */
  private int galleryBackground;

  /**
   * Only affects cells inflated after it is set; recycled cells keep the background they had.
   */
  private boolean isBackgroundEnabled = false;
  
  /**
   * Filled in XML document order; adapter positions index this list.
   */
  private ArrayList<WavDescriptor> wavs = new ArrayList<WavDescriptor>();

  View lastView = null;
  
  public AudioImageAdapter(Context c)
  {
    context = c;

    // Get the background attributes
    TypedArray attr = c.obtainStyledAttributes(R.styleable.VocodeGallery);

    galleryBackground = attr.getResourceId(0, 0);
    // The TypedArray is recycled once the one value is read.
    attr.recycle();
    
    //Load the other metadata from XML
    loadFromXml();
  }
  
  public void onSelect(View v)
  {
    // Puts the previous selection back on the gallery background before highlighting the new view.
    if(lastView != null)
    {
      lastView.setBackgroundResource(galleryBackground);
    }
    
    // Opaque red as ARGB.
    v.setBackgroundColor(0xFFFF0000);
  }
  
  public void enabledBackground(boolean enabledBackground)
  {
    isBackgroundEnabled = enabledBackground;
  }

  public int getCount() {
    return wavs.size();
  }

  public WavDescriptor getItem(int position)
  {
    return wavs.get(position);
  }

  public long getItemId(int position)
  {
    // Ids are the positions themselves, so they change if the list order does.
    return position;
  }

  public int getImageId(int position)
  {
    return wavs.get(position).imageId;
  }

  public String getNiceName(int position)
  {
    return wavs.get(position).friendlyName;
  }

  /**
   * The fileId plus ".wav", as the main menu builds it; "none" gives ".wav".
   */
  public String getFilePath(int position)
  {
    return wavs.get(position).fileId + ".wav";
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ImageView imageView;
    View imageContainer;
    TextView text;
    
    // Scale type, 8-pixel padding and background are set only on freshly inflated cells.
    if (convertView == null) {  // if it's not recycled, initialize some attributes
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageContainer = vi.inflate(R.layout.gallery_item, null);
        imageView = (ImageView)imageContainer.findViewById(R.id.imageView1);
        text = (TextView)imageContainer.findViewById(R.id.textView);
        
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(8, 8, 8, 8);
        if(isBackgroundEnabled)
        {
          imageView.setBackgroundResource(galleryBackground);
        }
    } else {
        // A recycled cell already has these settings; only its two children are looked up again.
        imageContainer = convertView;
        imageView = (ImageView)convertView.findViewById(R.id.imageView1);
        text = (TextView)convertView.findViewById(R.id.textView);
    }
    WavDescriptor desc = wavs.get(position);
    imageView.setImageResource(desc.imageId);
    
    text.setText(desc.friendlyName);
    
    return imageContainer;
  }

  private void loadFromXml()
  {
    
    XmlResourceParser parser = context.getResources().getXml(R.xml.wav_files);
    
    try
    {

      // Walks parser events until END_DOCUMENT; next() advances to the following event.
      for (int eventType = parser.getEventType();
           eventType != XmlResourceParser.END_DOCUMENT;
           eventType = parser.next())
      {
          switch (eventType)
          {
          case XmlResourceParser.START_TAG:
              // Only wav start tags produce descriptors; every other tag is skipped.
              if (parser.getName().toLowerCase().equals(XML_WAV_TAG))
              {
                
                  WavDescriptor desc = new WavDescriptor();
                  
                  //Read the associated attributes; the tag says what they mean
                  for(int i = 0; i < parser.getAttributeCount(); i++)
                  {
                    String attribute = parser.getAttributeName(i).toLowerCase();
                    
                    if(attribute.equals(XML_IMAGE_ATTRIBUTE))
                    {
                      Resources r = context.getResources();
                      String attributeVal = parser.getAttributeValue(i);
                      String packageName = context.getPackageName();
                      // getIdentifier looks the name up among drawables in this package and
                      // returns 0 when none matches.
                      desc.imageId = r.getIdentifier(attributeVal, "drawable", packageName);
                    }
                    if(attribute.equals(XML_WAV_ATTRIBUTE))
                    {
                      desc.fileId = parser.getAttributeValue(i);
                    }
                    if(attribute.equals(XML_NAME_ATTRIBUTE))
                    {
                      desc.friendlyName = parser.getAttributeValue(i);
                    }
                  }
                  
                  //Set the friendly name if it isn't there
                  if(desc.friendlyName == null)
                  {
                    // Caption falls back to the file id, so wavname "robot" without nicename shows
                    // "robot".
                    desc.friendlyName = desc.fileId;
                  }
                  
                  //Add to the list
                  wavs.add(desc);
              }
  
              break;
  
          case XmlResourceParser.END_TAG:
              // The name is read and discarded; end tags change nothing.
              parser.getName();
              break;
  
          }
      }
    }
    catch(Exception e)
    {
      // On a parse failure the error is reported, and descriptors added before it stay in the
      // list.
      RecordAndVocodeActivity.trackError("/AudioImageAdapter.loadFromXml", e.getMessage());
    }
    finally
    {
      // Closed in finally whether or not parsing succeeded.
      parser.close();
    }
    
  }
  
}
