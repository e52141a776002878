package com.dalvato.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Used to cache object with limit size
 */
public class MapCache<K, V> extends LinkedHashMap<K, V>
{
  private static final long serialVersionUID = 1L;

  private int mSizeMax;

  /**
   * Constructor
   * @param a_SizeMax maximum of objects
   */
  public MapCache(final int a_SizeMax)
  {
    super(a_SizeMax);
    mSizeMax = a_SizeMax;
  }

  /** @return the maximum number of object */
  public int getSizeMax()
  {
    return mSizeMax;
  }

  /** @see LinkedHashMap#removeEldestEntry */
  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> a_Entry)
  {
    // The eldest entry is dropped once the size reaches the limit after an insert, so at most
    // a_SizeMax - 1 entries stay, for example 9 when the limit is 10.
    return size() >= mSizeMax;
  }
};
