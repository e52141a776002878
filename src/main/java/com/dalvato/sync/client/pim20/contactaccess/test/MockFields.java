/*
 * Answers support queries for field and attribute id pairs with canned or random results. The
 * boolean constructor fixes one answer for every query. Otherwise isSupported first checks a
 * field-wide answer, then a per-pair map. It fills a missing pair with a random value and caches
 * it, so later queries for that pair repeat the first answer. setSupported seeds either layer, and
 * toString dumps whatever is currently stored.
 */
package com.dalvato.sync.client.pim20.contactaccess.test;

import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MockFields implements IFields
{
  
  /**
   * Only the no-argument constructor creates it; the boolean constructor leaves it null, but
   * isSupported then returns before reaching it because allSet is true.
   */
  private Random rd;
  
  private boolean allSet;
  
  /**
   * Answer returned for every query while allSet is true.
   */
  private boolean allValue;

  /**
   * Field-wide answers written by setSupported with attribute -2; they take precedence over any
   * attribute-specific entry of the same field.
   */
  private Map<Integer,Boolean> globalSupport;
  
  /**
   * Maps field id to attribute id to answer, created on first use; both setSupported and
   * isSupported write into it.
   */
  private Map<Integer, Map<Integer, Boolean>> support;

  public MockFields()
  {
    rd = new Random();
  }

  public MockFields(boolean pAll)
  {
    allSet = true;
    allValue = pAll;
  }

  public boolean isSupported(int a_FieldId, int a_AttributesId)
  {
    if(allSet)
    {
      return allValue;
    }
    else
    {
      if(globalSupport != null)
      {
        Boolean val = globalSupport.get(a_FieldId);
        if(val != null)
        {
          return val;
        }
      }
      if(support ==null)
      {
        support = new HashMap<Integer, Map<Integer,Boolean>>();
      }
      Map<Integer, Boolean> fSupport = support.get(a_FieldId);
      if(fSupport ==null)
      {
        fSupport = new HashMap<Integer, Boolean>();
        support.put(a_FieldId,fSupport);
      }
      Boolean val = fSupport.get(a_AttributesId);
      if(val == null)
      {
        // An unset pair draws a random answer and stores it, so a first true for field 3,
        // attribute 1 stays true on every later call.
        val = new Boolean(rd.nextBoolean());
        fSupport.put(a_AttributesId, val);
      }
      return val;
    }
  }
  
  public void setSupported(int a_FieldId, int a_AttributesId, boolean value)
  {
    // -2 marks a field-wide setting; with no return, the same value is also stored in the per-pair
    // map under attribute key -2.
    if(a_AttributesId == -2)
    {
      if(globalSupport == null)
      {
        globalSupport =  new HashMap<Integer, Boolean>();
      }
      globalSupport.put(a_FieldId,value);
    }
    if(support ==null)
    {
      support = new HashMap<Integer, Map<Integer,Boolean>>();
    }
    Map<Integer, Boolean> fSupport = support.get(a_FieldId);
    if(fSupport ==null)
    {
      fSupport = new HashMap<Integer, Boolean>();
      support.put(a_FieldId,fSupport);
    }
    
    Boolean val = new Boolean(value);
    fSupport.put(a_AttributesId, val);
  }
  
  public boolean[] getSupportedComponents(int a_FieldId)
  {
    boolean[] result = null;
    switch(a_FieldId)
    {
      // Field 100 yields seven components and 106 yields five, all true; any other field gets
      // null, so callers must handle null.
      case 100:
        result = new boolean[7];
        Arrays.fill(result, true);
        break;
      case 106:
        result = new boolean[5];
        Arrays.fill(result, true);
        break;
      default:
        break;
    }
    return result;
  }
  
  public String getFieldName(int a_FieldId)
  {
    return null;
  }
  
  public boolean hasAttributes(int a_FieldId)
  {
    return false;
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder("MockField : \n");
    // In all-set mode only that flag is printed; otherwise global entries come before local ones,
    // each in HashMap iteration order, which is unspecified.
    if(allSet)
    {
      sb.append("all set to ").append(allValue);
    }
    else
    {
      if(globalSupport != null)
      {
        for(Integer key : globalSupport.keySet())
        {
          sb.append("Global ").append(key).append(" : ").append(globalSupport.get(key)).append("\n");
        }
      }
      if(support !=null)
      {
        for(Integer key : support.keySet())
        {
          sb.append("Local ").append(key).append(" : ");
          Map<Integer, Boolean> subSupport = support.get(key);
          for(Integer subKey : subSupport.keySet())
          {
            sb.append("{").append(subKey).append(":").append(subSupport.get(subKey)).append("} ");
          }
          sb.append("\n");
        }
      }
    }
    return sb.toString();
  }

}
