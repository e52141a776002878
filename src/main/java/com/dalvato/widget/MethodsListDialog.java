/*
 * Shows a dialog listing TMethodsField entries, each row showing its Value text and its IconId
 * icon. Tapping a row records its position and dismisses the dialog. Callers then read the choice
 * through getSelectedPhoneNumber, which returns null if the dialog closed without a tap. The
 * entries array is held both here and in the adapter, and setPhoneNumbers replaces both copies and
 * clears the selection.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.tools.TMethodsField;

public class MethodsListDialog extends Dialog implements OnItemClickListener
{
  private Context _context;
  private CharSequence _title;
  private TMethodsField[] _phoneNumbers;
  private PhoneNumberAdapter _adapter;
  /**
   * Index into _phoneNumbers of the tapped row, or -1 while nothing has been chosen.
   */
  private int _selectedPos;

  public MethodsListDialog(Context a_Context, CharSequence a_Title, TMethodsField[] a_PhoneNumbers)
  {
    super(a_Context);

    _context = a_Context;
    _title = a_Title;
    _phoneNumbers = a_PhoneNumbers;
    _selectedPos = -1;
  }

  /** @see Dialog#onCreate(Bundle) */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.methods_list_dlg);
    // The title view is looked up and styled only when a title was given; a null title leaves the
    // layout's title as inflated.
    if (_title != null)
    {
      TextView title = (TextView) findViewById(android.R.id.title);
      title.setText(_title);
      title.setTextSize(22);
      title.setTextColor(Color.WHITE);
    }

    _adapter = new PhoneNumberAdapter(_context, _phoneNumbers);
    ListView list = (ListView) findViewById(android.R.id.list);
    list.setAdapter(_adapter);
    list.setOnItemClickListener(this);
  }

  /** @see OnItemClickListener#onItemClick(AdapterView, View, int, long) */
  @Override
  public void onItemClick(AdapterView<?> a_AdapterView, View a_View, int a_Position, long a_Id)
  {
    // The position is stored before dismiss, so it is already set when an OnDismissListener calls
    // getSelectedPhoneNumber.
    _selectedPos = a_Position;
    dismiss();
  }

  public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers)
  {
    _phoneNumbers = a_PhoneNumbers;
    _selectedPos = -1;
    // _adapter is created only in onCreate, so this needs the dialog to have been created first.
    // The selection is reset because an old index may not fit the new array.
    _adapter.setPhoneNumbers(a_PhoneNumbers);
  }

  public TMethodsField getSelectedPhoneNumber()
  {
    // A value of -1 (no tap yet, or reset by setPhoneNumbers) or a null array yields null.
    // Otherwise it returns the tapped entry: position 2 returns _phoneNumbers[2].
    return (_selectedPos < 0 || _phoneNumbers == null) ? null : _phoneNumbers[_selectedPos];
  }

  public static class PhoneNumberAdapter extends BaseAdapter
  {
    private TMethodsField[] _phoneNumbers;
    private LayoutInflater _inflater;

    public PhoneNumberAdapter(Context a_Context, TMethodsField[] a_PhoneNumbers)
    {
      _phoneNumbers = a_PhoneNumbers;
      _inflater = LayoutInflater.from(a_Context);
    }

    public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers)
    {
      _phoneNumbers = a_PhoneNumbers;
      notifyDataSetChanged();
    }

    /** @see Adapter#getCount */
    @Override
    public int getCount()
    {
      return (_phoneNumbers == null) ? 0 : _phoneNumbers.length;
    }

    /** @see Adapter#getItem */
    @Override
    public Object getItem(int a_Position)
    {
      // Returns the boxed position, not the entry. Code that needs the entry indexes _phoneNumbers
      // itself, as getSelectedPhoneNumber does.
      return a_Position;
    }

    /** @see Adapter#getItemId */
    @Override
    public long getItemId(int a_Position)
    {
      return a_Position;
    }

    /** @see Adapter#getView */
    @Override
    public View getView(int a_Position, View a_ConvertView, ViewGroup parent)
    {
      ViewHolder holder;

      // Recycled rows keep their ViewHolder in the view's tag, so only new rows pay for inflation
      // and the findViewById lookups.
      if (a_ConvertView == null)
      {
        a_ConvertView = _inflater.inflate(R.layout.methods_list_item, null);

        holder = new ViewHolder();
        holder.text = (TextView) a_ConvertView.findViewById(R.id.text);
        holder.icon = (ImageView) a_ConvertView.findViewById(R.id.icon);

        a_ConvertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder) a_ConvertView.getTag();
      }

      holder.text.setText(_phoneNumbers[a_Position].Value);
      holder.icon.setImageResource(_phoneNumbers[a_Position].IconId);

      return a_ConvertView;
    }

    /**
     * Caches a row's text and icon views; it is attached to the row with setTag when the row is
     * first inflated.
     */
    static class ViewHolder
    {
      TextView text;
      ImageView icon;
    }
  }
}
