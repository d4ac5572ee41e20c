/*
 * Adapter for an autocomplete field that shows strings in TextView rows and narrows them with a
 * case-insensitive substring filter. The constructor keeps a copy, itemsAll, of the initial list.
 * Filtering always searches that copy, while publishResults replaces the adapter's shown contents
 * with the matches. getView reuses or inflates the given layout, whose root must be a TextView.
 */
package at.belnetia.castcontroller.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class AutocompleteAdapter extends ArrayAdapter<String> {
    private final String TAG = "AutocompleteAdapter";
    private Context mContext;
	private ArrayList<String> itemsAll;
	private ArrayList<String> suggestions;
	private int viewResourceId;
    private ArrayList<String> items;


    public AutocompleteAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		// ArrayList.clone is a shallow copy, so itemsAll keeps the full original entries even
		// after publishResults clears and refills the shown list.
		this.itemsAll = (ArrayList<String>)items.clone();
		this.suggestions = new ArrayList<String>();
		this.viewResourceId = textViewResourceId;
        mContext = context;
	}

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        return createViewFromResource(mInflater, position, convertView, parent, viewResourceId);
    }

    private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        // A recycled row is reused when given; otherwise the layout is inflated without attaching
        // it to the parent, as adapter rows require.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            text = (TextView) view;
            final String item = getItem(position);
            if (item != null) {
                text.setText(item);
            }

            // Below Lollipop the text color is set explicitly from R.color.primary_text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                text.setTextColor(getContext().getResources().getColor(R.color.primary_text));
            }

        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        return view;
    }
	
	@Override
	public Filter getFilter() {
		return nameFilter;
	}
	
	Filter nameFilter = new Filter() {
		@Override
	    public String convertResultToString(Object resultValue) {
	        // Appending "" yields the selected string itself, or the text "null" for a null value.
	        return ((String) resultValue) + "";
	    }
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	        FilterResults filterResults = new FilterResults();
	        if (constraint != null) {
	            // The same suggestions list is reused on each pass; a copy of it is handed out as
	            // results.values.
	            suggestions.clear();
	            for (String urlHistory : itemsAll) {
	                // The comparison lower-cases both sides, so the constraint "Vid" matches the
	                // entry "myvideos".
	                if(urlHistory.toLowerCase().contains(constraint.toString().toLowerCase())){
	                    suggestions.add(urlHistory);
	                }
	            }
	            filterResults.values = suggestions.clone();
	            filterResults.count = suggestions.size();
	            return filterResults;
	        } else {
	            // A null constraint gives empty results with count 0, which publishResults
	            // ignores.
	            return new FilterResults();
	        }
	    }
	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	    	try {
	    		@SuppressWarnings("unchecked")
				ArrayList<String> filteredList = (ArrayList<String>) results.values;
	    		// With zero matches the shown list is left as it was rather than emptied, so
	    		// typing text that matches nothing keeps the previous suggestions.
	    		if (results != null && results.count > 0) {
	    			clear();
	    			for (String c : filteredList) {
	    				add(c);
	    			}
	    			notifyDataSetChanged();
	    		}
	    	} catch (Exception e) {
	    		Log.e(TAG, "Error publishing results", e);
	    	}
	    }
	};
}
