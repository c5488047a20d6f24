/*
 * Shows the stored user's profile page: name, email, mobile, balance and avatar, all read from the
 * default SharedPreferences. Its buttons replace content_fragment with other screens and put the
 * change on the back stack. On creation it deletes the cached RentalsTable and PaymentsTable keys,
 * calls getDriver with the stored user id and fills in the profile fields. 3.5 seconds later it
 * reads the balance and subscription values again. It opens LoginActivity when no user id is
 * stored, and SubscriptionPricingsActivity when the mobile is verified but payment is not.
 * getDriver runs again on every resume.
 */
package gr.cytaza.tachograph.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.EditUserActivity;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.NotificationsActivity;
import gr.cytaza.tachograph.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.droidsonroids.gif.GifImageView;

public class UserActivity extends MyFragment {

    /**
     * Starts as "0" and is overwritten from the UserVIP preference in
     * setUserDataBalanceAndSubscription.
     */
    String isVIP = "0";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(
                R.layout.activity_user, container, false);
        ApiHelper.setupContext(getActivity());

        // Opens EditUserActivity with slide animations; Back returns here.
        Button settings = view.findViewById(R.id.btn_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuItems();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new EditUserActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        final SharedPreferences  SP = PreferenceManager.getDefaultSharedPreferences(UserActivity.this.getContext());
        final SharedPreferences.Editor  eSP = SP.edit();
        // Each time the view is created, these cached tables are removed with a blocking commit.
        eSP.remove("RentalsTable");
        eSP.remove("PaymentsTable");
        eSP.commit();
        Button notifications = view.findViewById(R.id.btn_notifications);
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuItems();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new NotificationsActivity()).addToBackStack(null);
                ft.commit();
            }
        });
        // Opens PaymentsActivity on the back stack after hiding the menu items.
        Button payments = view.findViewById(R.id.btn_payments);
        payments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuItems();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new PaymentsActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        // Uses redirectFragment, not a manual transaction, to open the subscription pricing
        // screen.
        Button payment_methods = view.findViewById(R.id.btn_payment_methods);
        payment_methods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuItems();
                redirectFragment(new SubscriptionPricingsActivity(),100);
            }
        });

        Button rentals = view.findViewById(R.id.btn_rentals);
        rentals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            }
        });

        // get driver
        getDriver(view,SP.getString("UserID","0"));

        // Refresh balance and subscription
        setUserData(view);
        // The Handler is created on the main thread, so the reread runs there after 3500 ms and
        // shows any preference values written in the meantime. Any exception inside is caught and
        // printed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    setUserDataBalanceAndSubscription(view);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 3500);

        /* Animated arrow */
        final ScrollView scrolluser = view.findViewById(R.id.scrolluser);
        // The scroll-down arrow is hidden on the first scroll change of any kind.
        scrolluser.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                GifImageView arrow = view.findViewById(R.id.scrolldown_left);
                arrow.setVisibility(View.GONE);
            }
        });
        GifImageView arrow = view.findViewById(R.id.scrolldown_left);
        // Tapping the arrow scrolls the page to the bottom.
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrolluser.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        /* End arrow */


        // get preferences
        String userid = SP.getString("UserID", "0");
        // Both verification flags default to "0", which means not verified.
        String mobile_verified = SP.getString("UserMobileVerified", "0");
        String payment_verified = SP.getString("UserPaymentVerified", "0");
        SP.getString("UserLicenceVerified", "0");
        // With no stored user id, the login screen replaces this one. The view is still fully
        // built and returned.
        if (userid.equals("0") ) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
            ft.commit();
        } else {
            ImageView avatar = view.findViewById(R.id.edit_avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new EditUserActivity()).addToBackStack(null);
                    ft.commit();
                }
            });
            // A user whose mobile is verified but whose payment is not is sent straight to the
            // pricing screen.
            if( !mobile_verified.equals("0") && payment_verified.equals("0") ){
                redirectFragment(new SubscriptionPricingsActivity(),100);
            }
        }


        return view;

    }


    // SET USER DATA
    public void setUserData(final View v) {
        // The balance is stored in cents as a float: 1234 becomes "12.34€". The format uses the
        // default locale, so the decimal separator can be a comma.
        final SharedPreferences  SP = PreferenceManager.getDefaultSharedPreferences(UserActivity.this.getContext());
        ((TextView)v.findViewById(R.id.user_fullname)).setText(SP.getString("UserFirstname","") + " " + SP.getString("UserLastname",""));
        ((TextView)v.findViewById(R.id.user_email)).setText(SP.getString("UserEmail",""));
        ((TextView)v.findViewById(R.id.user_mobile)).setText(SP.getString("UserMobile",""));
        ((TextView)v.findViewById(R.id.user_balance)).setText(String.format("%.2f", (float) SP.getFloat("UserBalance", (float) 0.0) / (float) 100) + "€");

        /* Avatar */
        ImageView avatar = v.findViewById(R.id.edit_avatar);
        // The avatar URL is api_url + "/images/" + the stored avatar name. Picasso skips both its
        // memory cache and the HTTP cache, so a changed avatar is fetched again.
        String avatarLink = SP.getString("UserAvatar", "");
        String apiURL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        Picasso.get().load(apiURL + "/images/"+avatarLink).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(avatar);


        /* END Avatar */
    }

    // SET USER DATA (BALANCE and SUBSCRIPTION)
    public void setUserDataBalanceAndSubscription(final View v) {
        // Formats the balance the same way as setUserData, so a balance stored since then is
        // shown.
        final SharedPreferences  SP = PreferenceManager.getDefaultSharedPreferences(UserActivity.this.getContext());
        ((TextView)v.findViewById(R.id.user_balance)).setText(String.format("%.2f", (float) SP.getFloat("UserBalance", (float) 0.0) / (float) 100) + "€");

        /* Date check */
        String end = SP.getString("UserSubscriptionExpiry", "");

        SP.getString("UserType", "0");

        // The expiry must match "yyyy-MM-dd HH:mm:ss". An empty or differently shaped value throws
        // a ParseException, which the catch prints.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = dateFormat.parse(end);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            String converted_year = String.valueOf(c.get(Calendar.YEAR));
            String converted_month = String.valueOf(c.get(Calendar.MONTH)+1);
            String converted_day = String.valueOf(c.get(Calendar.DATE));
            // Calendar months are zero-based, hence the +1. Months and days below 10 get a leading
            // zero, so month 3 and day 7 become "07/03/" followed by the year.
            if(c.get(Calendar.MONTH)+1 < 10){ converted_month = "0"+String.valueOf(c.get(Calendar.MONTH)+1); }
            if(c.get(Calendar.DATE) < 10){ converted_day = "0"+String.valueOf(c.get(Calendar.DATE)); }
            String converted_date = converted_day+"/"+converted_month+"/"+converted_year;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Read on each delayed refresh, so a changed UserVIP preference is picked up here.
        isVIP = SP.getString("UserVIP", "0");

    }

    @Override
    public void onResume() {
        // Calls getDriver again with the stored user id each time the screen resumes. getView is
        // already set at this point because onCreateView has run.
        super.onResume();
        final SharedPreferences  SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        getDriver(getView(),SP.getString("UserID","0"));
    }

    /**
     * onPause, onDestroy and onLowMemory only pass on to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
