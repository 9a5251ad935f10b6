/*
 * Shows a home screen with two grids of featured listings loaded from a remote XML feed, buttons
 * that open other screens, place a phone call or open a chat link, and a chat button that blinks.
 * onViewCreated wires the buttons, starts InitTask and starts the blink timer. InitTask parses the
 * feed off the main thread into the parallel d* arrays, and onPostExecute then builds one
 * HostListAdapter per grid from them. These arrays are fragment fields shared by the task and by
 * the grid click listeners, which read dRef or dRef2 by grid position. onDestroyView stops the
 * blink timer.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainPage extends Fragment{

    Activity activity;
    View rootView;
    ImageView wptel;   // WhatsApp contact button

    /**
     * Blink state: while it is 1 the next tick sets the hidden image and stores 0, and while it is
     * 0 the next tick sets the visible image and stores 1.
     */
    int ishowwptel = 1;
    /**
     * Carries the blink runnable; onDestroyView removes its pending posts so the runnable stops
     * touching wptel once the view is gone.
     */
    final Handler timerHandler = new Handler();
    // Blinks the WhatsApp button every 500 ms
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if(ishowwptel ==1){
                wptel.setImageResource(R.drawable.wptel_hide);
                ishowwptel =0;
            }else{
                wptel.setImageResource(R.drawable.wptel);
                ishowwptel=1;
            }

            // Reposts itself, so one post in onViewCreated keeps it running with one toggle every
            // 500 ms (a full hide-and-show cycle takes 1 s) until removeCallbacks runs.
            timerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Parallel arrays for the first grid, from the "item" elements: index i of each array holds
     * one field of the i-th item, and all are sized to the same item count. dSize, dPrice and
     * dRent on the next line also belong to this first set.
     */
    String[] dRef , dDistrict, dBuilding, dThumbnail;
    /**
     * The arrays ending in 2 hold the second grid, from the "item2" elements, each sized to the
     * item2 count.
     */
    String[] dRef2 , dDistrict2, dBuilding2, dPrice, dSize, dRent, dPrice2, dSize2, dRent2, dThumbnail2;
    ImageDownloader imageDownloader;

    /**
     * Lets onRequestPermissionsResult recognise the answer to call()'s permission prompt and retry
     * the call.
     */
    static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The fragment object, with its fields and rootView, is kept across configuration changes
        // instead of being recreated.
        setRetainInstance(true);  //fragment retain instance when rotate device

        activity = getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // With a retained instance rootView can outlive a rotation, so the inflated layout is
        // reused rather than inflated again.
        if(rootView != null)
        {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.main_page, container, false);
        return rootView;

    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();


        // Must exist before InitTask finishes, because the adapters built in onPostExecute use it
        // to load thumbnails.
        imageDownloader = new ImageDownloader();
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        ImageView btnlisting = rootView.findViewById(R.id.btnlisting);
        btnlisting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listingOnClick();
            }
        });
        ImageView btncontact = rootView.findViewById(R.id.btncontact);
        btncontact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                call();
            }
        });
        ImageView morebtn1 = rootView.findViewById(R.id.morebtn1);
        morebtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreItem("promos1");
            }
        });
        ImageView morebtn2 = rootView.findViewById(R.id.morebtn2);
        morebtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreItem("promos2");
            }
        });

        // Has to be assigned before the timer is posted below, since timerRunnable uses wptel on
        // its first run.
        wptel = rootView.findViewById(R.id.imagewhtel);
        wptel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=85200000000");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });



        // The grids stay empty until onPostExecute fills them on the main thread.
        new InitTask().execute(activity);

        // A delay of 0 runs the first toggle on the next pass of the message loop.
        timerHandler.postDelayed(timerRunnable, 0);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Removes the pending blink before the view is torn down, so no tick runs against a
        // destroyed view.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows idString unless it is empty, in which case idvalue is the fallback: ("", "N/A") shows
     * "N/A" and ("Tower", "N/A") shows "Tower". idString must not be null, since length() is
     * called on it.
     */
    public void setTextView(int findid, String idString, String idvalue){
        TextView tv = rootView.findViewById(findid);
        if(idString.length()==0){
            tv.setText(idvalue);
        }else{
            tv.setText(idString);
        }
    }

    /**
     * Opens PropList with the search text in the "building" extra, the same extra moreItem uses
     * for its type keys.
     */
    public void searchItem(String searchString){
        Intent newIntent = new Intent(activity, PropList.class);
        Bundle bundle = new Bundle();
        bundle.putString("building", searchString);
        newIntent.putExtras(bundle);
        startActivity(newIntent);
    }
    public void listingOnClick(){
        Intent newIntent = new Intent(activity, Listing.class);
        startActivity(newIntent);
    }
    /**
     * Called with "promos1" or "promos2" by the two more buttons; PropList receives the key in the
     * "building" extra.
     */
    public void moreItem(String bldgtype){
        Intent newIntent = new Intent(activity, PropList.class);
        Bundle bundle = new Bundle();
        bundle.putString("building", bldgtype);
        newIntent.putExtras(bundle);
        startActivity(newIntent);
    }

    // Dials the office, asking for the CALL_PHONE permission first if needed
    public void call() {
        // Without the permission this only requests it, and the dial happens when
        // onRequestPermissionsResult calls call() again after a grant.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE},
                    REQUEST_PERMISSIONS_PHONE_CALL);
        } else {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + "20000000"));
                startActivity(callIntent);
            } catch (Exception e){
                Toast.makeText(activity, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
            // An empty grantResults array, which the platform returns when the request is
            // interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                call();
            } else {
                Toast.makeText(activity, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * doInBackground fetches and parses the feed and returns "OK" or "ERROR"; onPostExecute builds
     * the grids only for "OK". The Context passed to execute is not read.
     */
    private class InitTask extends AsyncTask<Context, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            try{
                // The feed path depends on the app_agent_dir string resource, so each agent build
                // reads its own feed.
                URL url = new URL("https://app.homes-feed.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlist2v.php?os=android");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc;
                // try-with-resources closes the network stream as soon as parsing finishes, even
                // if parsing throws.
                try (InputStream input = url.openStream()) {
                    doc = db.parse(new InputSource(input));
                }
                // Merges adjacent text nodes, so getFirstChild below returns the whole text of
                // each field.
                doc.getDocumentElement().normalize();


                NodeList items = doc.getElementsByTagName("item");
                int itemslength = items.getLength();
                // New arrays start full of null, so an item that lacks a field leaves that slot
                // null.
                dRef = new String[itemslength];
                dDistrict = new String[itemslength];
                dBuilding = new String[itemslength];
                dSize = new String[itemslength];
                dPrice = new String[itemslength];
                dRent = new String[itemslength];
                dThumbnail = new String[itemslength];

                for (int i = 0; i < itemslength; i++){
                    Node item = items.item(i);
                    NodeList children = item.getChildNodes();

                    for (int j = 0; j < children.getLength(); j++)
                    {
                        Node node = children.item(j);
                        String nodeName = node.getNodeName();
                        // Skips childless nodes, such as whitespace text between fields and empty
                        // elements. For example, an item with <ref/> keeps dRef[i] null, and a
                        // click on that row is later ignored.
                        if (node.getFirstChild() == null) continue;

                        // Matching ignores case, unknown element names are ignored, and if a field
                        // appears twice the last value wins.
                        if(nodeName.equalsIgnoreCase("building")) {
                            dBuilding[i] = node.getFirstChild().getNodeValue().trim();
                        }
                        else if(nodeName.equalsIgnoreCase("ref")) {
                            dRef[i] = node.getFirstChild().getNodeValue().trim();
                        }
                        else if(nodeName.equalsIgnoreCase("district")) {
                            dDistrict[i] = node.getFirstChild().getNodeValue().trim();
                        }
                        else if(nodeName.equalsIgnoreCase("size")) {
                            dSize[i] = node.getFirstChild().getNodeValue().trim();
                        }
                        else if(nodeName.equalsIgnoreCase("price")) {
                            dPrice[i] = node.getFirstChild().getNodeValue().trim();
                        }
                        else if(nodeName.equalsIgnoreCase("rent")){
                            dRent[i] = node.getFirstChild().getNodeValue().trim();
                        }
                        else if(nodeName.equalsIgnoreCase("thumbnail")){
                            dThumbnail[i] = node.getFirstChild().getNodeValue().trim();
                        }
                    }

                }


                // Same parsing as above for the second grid; a feed with no item2 elements yields
                // zero-length arrays and an empty second grid.
                NodeList items2 = doc.getElementsByTagName("item2");
                int itemslength2 = items2.getLength();
                dRef2 = new String[itemslength2];
                dDistrict2 = new String[itemslength2];
                dBuilding2 = new String[itemslength2];
                dSize2 = new String[itemslength2];
                dPrice2 = new String[itemslength2];
                dRent2 = new String[itemslength2];
                dThumbnail2 = new String[itemslength2];
                for (int i = 0; i < itemslength2; i++){
                    Node items2i = items2.item(i);
                    NodeList children2 = items2i.getChildNodes();

                    for (int j = 0; j < children2.getLength(); j++) {
                        Node node = children2.item(j);
                        String nodeName = node.getNodeName();
                        if (node.getFirstChild() == null) continue;

                        if (nodeName.equalsIgnoreCase("building")) {
                            dBuilding2[i] = node.getFirstChild().getNodeValue().trim();
                        } else if (nodeName.equalsIgnoreCase("ref")) {
                            dRef2[i] = node.getFirstChild().getNodeValue().trim();
                        } else if (nodeName.equalsIgnoreCase("district")) {
                            dDistrict2[i] = node.getFirstChild().getNodeValue().trim();
                        } else if (nodeName.equalsIgnoreCase("size")) {
                            dSize2[i] = node.getFirstChild().getNodeValue().trim();
                        } else if (nodeName.equalsIgnoreCase("price")) {
                            dPrice2[i] = node.getFirstChild().getNodeValue().trim();
                        } else if (nodeName.equalsIgnoreCase("rent")) {
                            dRent2[i] = node.getFirstChild().getNodeValue().trim();
                        } else if (nodeName.equalsIgnoreCase("thumbnail")) {
                            dThumbnail2[i] = node.getFirstChild().getNodeValue().trim();
                        }
                    }
                }

            }catch (Exception e) {
                Dialog.connectionFailed(activity);
                System.out.println("XML Pasing Excpetion = " + e);
                return "ERROR";
            }

            return "OK";
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only "OK" reaches this branch, so all the arrays have been sized by the completed
            // parse.
            if(!result.equals("ERROR")) {

                try {
                    GridView hotListGridView = rootView.findViewById(R.id.hotListGridView);
                    // The first grid shows building, size, price and thumbnail; rent is parsed but
                    // not displayed.
                    hotListGridView.setAdapter(new HostListAdapter(activity, dBuilding, dSize, dPrice, dThumbnail));
                    hotListGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            // A row with a null or empty ref does nothing; otherwise the detail
                            // screen gets that ref and an empty "cestate".
                            if(dRef[position] != null && dRef[position].length() >0) {
                                Intent newIntent = new Intent(activity, PropDetail.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("ref", dRef[position]);
                                bundle.putString("cestate", "");
                                newIntent.putExtras(bundle);
                                startActivity(newIntent);
                            }
                        }
                    });


                    GridView hotListGridView2 = rootView.findViewById(R.id.hotListGridView2);
                    hotListGridView2.setAdapter(new HostListAdapter(activity, dBuilding2, dSize2, dPrice2, dThumbnail2));
                    hotListGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            if(dRef2[position] != null && dRef2[position].length() >0) {
                                Intent newIntent = new Intent(activity, PropDetail.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("ref", dRef2[position]);
                                bundle.putString("cestate", "");
                                newIntent.putExtras(bundle);
                                startActivity(newIntent);
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Binds four parallel arrays to grid cells by position; the arrays are used as passed in, not
     * copied here.
     */
    public class HostListAdapter extends BaseAdapter {
        private Context context;
        private final  String[] bldg;
        private final  String[] area;
        private final  String[] price;
        private final  String[] photo;

        private HostListAdapter(Context context, String[] bldg, String[] area, String[] price, String[] photo) {
            super();
            this.context = context;
            this.bldg = bldg;
            this.area = area;
            this.price = price;
            this.photo = photo;
        }

        @Override
        public int getCount() {
            // The row count comes from bldg alone, which works because InitTask sizes all the
            // parallel arrays of a set to the same count.
            return bldg.length;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listeners identify rows by position only.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return bldg[position];
        }
        private LayoutInflater inflater=null;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderHostlist holder;
            // A new cell is inflated and its views are cached in a holder; a recycled cell gets
            // its holder back from the tag and skips the findViewById lookups.
            if (convertView == null) {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.hotlistitem, parent, false);
                holder = new ViewHolderHostlist();
                holder.textViewBldg = convertView.findViewById(R.id.textBuilding);
                holder.textViewArea = convertView.findViewById(R.id.textArea);
                holder.textViewPrice = convertView.findViewById(R.id.textPrice);
                holder.photoView = convertView.findViewById(R.id.imagePhoto);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolderHostlist) convertView.getTag();
            }

            holder.textViewBldg.setTag(Integer.valueOf(position));
            holder.textViewArea.setTag(Integer.valueOf(position));
            holder.textViewPrice.setTag(Integer.valueOf(position));

            holder.textViewBldg.setText(bldg[position]);
            holder.textViewArea.setText(area[position]);
            holder.textViewPrice.setText(price[position]);
            // An empty or null thumbnail gets the placeholder explicitly, so a recycled cell does
            // not keep the previous row's photo.
            if(photo[position] != null && photo[position].length() >0) {
                imageDownloader.download(photo[position], holder.photoView);
            }else{
                holder.photoView.setImageResource(R.drawable.placeholder);
            }

            return convertView;
        }

    }
    private static class ViewHolderHostlist {
        TextView textViewBldg, textViewArea, textViewPrice;
        ImageView photoView;
    }


}
