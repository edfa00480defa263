/*
 * Feeds an address autocomplete view. As the user types, the filter fetches matching predictions
 * from the server and swaps them into the list that getCount, getItem and getView read. Each row
 * shows a prediction's text. Tapping a row requests that prediction's details by reference and
 * gives the listener registered through onSelected a Point that joins the returned coordinates
 * with the tapped text. resultList is the shared state, and only publishResults replaces it.
 */
package com.solmerio.cabdriver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmerio.cabdriver.R;
import com.solmerio.cabdriver.controllers.Api;
import com.solmerio.cabdriver.models.Point;
import com.solmerio.cabdriver.models.Prediction;
import com.solmerio.cabdriver.utils.Post;

import java.util.ArrayList;
import java.util.List;

public class AdapterAutocomplete extends BaseAdapter implements Filterable {

    private static final String TAG = "ACS";
    private Context ctx;
    /**
     * Starts empty, so getCount is 0 until the first non-empty filter result arrives.
     */
    private List<Prediction> resultList = new ArrayList<>();
    private Gson gson;
    private LayoutInflater mInflater;
    private ItemFilter mFilter = new ItemFilter();
    private OnSelectedListener mOnSelectedListener;


    public AdapterAutocomplete(Context context){
        ctx = context;
        gson = new Gson();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * With no listener set, a tapped row still sends its details request, but the answer is
     * ignored.
     */
    public void onSelected(OnSelectedListener onSelectedListener){
        mOnSelectedListener = onSelectedListener;
    }
    @Override
    public int getCount(){
        return  resultList.size();
    }



    @Override
    public String getItem(int index) {
        // Items are exposed as the prediction's toString text rather than the Prediction object
        // itself.
        return resultList.get(index).toString();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        if (v == null) {
            // A recycled row keeps its views, but its click listener is replaced below so it
            // always captures this position's prediction.
            v = mInflater.inflate(R.layout.row_autocomplete, null);
        }

        final Prediction prediction =  resultList.get(position);

        TextView text = v.findViewById(R.id.text);
        text.setText(prediction.getContent());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post post = new Post(ctx);
                post.setUrl(Api.ADDRESS_DETAILS);
                post.addParam("ref", prediction.getReference());
                post.onSuccess(new Post.OnSuccess() {
                    @Override
                    public void success(String result) {
                        if(mOnSelectedListener != null) {
                            // Only the coordinates come from the details lookup; the address text is the selected prediction's
                            Prediction details = gson.fromJson(result,Prediction.class);
                            Point point = new Point();
                            point.setLat(details.getLat());
                            point.setLng(details.getLng());
                            point.setAddress( prediction.getContent() );
                            mOnSelectedListener.onSelected(point);
                        }
                    }
                });
                post.send();

            }
        });


        return v;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if(constraint != null){
                String result = Post.getUrlContent(Api.AUTOCOMPLETE_ADDRESS + Post.paramEncode(constraint.toString()) );
                List<Prediction> list =  gson.fromJson(result, new TypeToken<List<Prediction>>(){}.getType());
                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result leaves the previous list in place and only invalidates the data set.
            if (results != null && results.count > 0) {
                resultList = (List<Prediction>) results.values;
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }
    }

    public interface OnSelectedListener{
        void onSelected(Point p);
    }
}
