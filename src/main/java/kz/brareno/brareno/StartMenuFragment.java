/*
 * Drawer menu holding a category list loaded from the server, buttons for account, explore, store
 * rating, sharing and feedback, and a contacts section built from saved preferences. Category and
 * contact rows come from two BaseExpandableAdapters over mCategories and mContacts. Categories are
 * fetched from onCreateView and retried on failure; contacts are rebuilt whenever a local
 * broadcast asks for it. Most actions close the drawer afterwards, so the host activity must
 * implement DrawerMenuListener, and the category and explore actions also need
 * ActivityCommunication. The receiver is registered in onCreateView and unregistered in onDestroy.
 */
package kz.brareno.brareno;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lansavio.expandablerecycleradapter.adapter.BaseExpandableAdapter;
import com.lansavio.expandablerecycleradapter.viewholder.AbstractAdapterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.brareno.brareno.account.AccountActivity;
import kz.brareno.brareno.authorization.AuthorizationActivity;
import kz.brareno.brareno.category.Category;
import kz.brareno.brareno.category.CategoryItem;
import kz.brareno.brareno.contacts.Contact;
import kz.brareno.brareno.contacts.ContactItem;
import kz.brareno.brareno.contacts.Contacts;
import kz.brareno.brareno.explore.ExploreFragment;
import kz.brareno.brareno.good.GoodsFragment;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;

public final class StartMenuFragment extends Fragment {

    /**
     * The store page as a web address, with %s filled by the package name; used as the rating
     * fallback and in the shared text.
     */
    private static final String FORMAT_APP_STORE_URL = "http://play.google.com/store/apps/details?id=%s";
    /**
     * Backing lists handed to the two adapters; they are changed in place and the adapters
     * notified afterwards.
     */
    private final List<Category> mCategories = new ArrayList<>();
    private final List<Contact> mContacts = new ArrayList<>();
    private NestedScrollView mNestedScrollView;
    private BaseExpandableAdapter mCategoryAdapter;
    private BaseExpandableAdapter mContactAdapter;
    /**
     * Rebuilds the contacts section on each ACTION_CONTACTS_REFRESH broadcast; failures are only
     * logged, not shown.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshContacts();
            } catch (Exception e) {
                ExceptionHelper.log(context, e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_start_menu, container, false);
        mNestedScrollView = view.findViewById(R.id.nestedScrollView);
        setupCategory(view);
        setupButtons(view);
        setupPadding(view);
        setupContacts(view);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_CONTACTS_REFRESH));
        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void setupCategory(@NonNull View view) {
        // Every row, whatever its type, is a CategoryItem. A click opens the goods list for that
        // category's name and id in the host activity, then closes the drawer.
        mCategoryAdapter = new BaseExpandableAdapter(mCategories) {
            @NonNull
            @Override
            public AbstractAdapterItem<Object> getItemView(Object type) {
                return new CategoryItem(new CategoryItem.OnCategoryItemClickListener() {
                    @Override
                    public void onClick(@NonNull Category item) {
                        try {
                            ((ActivityCommunication) getActivity()).replaceFragment(GoodsFragment.newInstanceWithCategoryId(item.getName(), item.getId()));
                            ((DrawerMenuListener) getActivity()).closeDrawers();
                        } catch (Exception e) {
                            ExceptionHelper.displayException(getActivity(), e);
                        }
                    }
                });
            }
        };
        // The adapter is attached before the fetch, so the notify after loading reaches the list.
        setupRecyclerView(view);
        refreshCategory();
    }

    private void setupRecyclerView(@NonNull View view) {
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // With nested scrolling off, the list lays out at full height and the surrounding
        // NestedScrollView does the scrolling.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mCategoryAdapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Appends fetched categories without clearing mCategories first. On failure it schedules
     * itself again after Constants.REQUEST_REPEAT_DELAY_IN_MILLIS and repeats until a fetch
     * succeeds.
     */
    private void refreshCategory() {
        ServerHelper.getInstance().getCategories(new ServerHelper.ServiceCallback<Category[]>() {
            @Override
            public void onResponse(Category[] response, Exception error) {
                try {
                    if (error != null) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                refreshCategory();
                            }
                        }, Constants.REQUEST_REPEAT_DELAY_IN_MILLIS);
                        // Thrown after the retry is scheduled, so logging the error does not
                        // cancel the retry.
                        throw error;
                    }
                    mCategories.addAll(Arrays.asList(response));
                    mCategoryAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ExceptionHelper.log(getActivity(), e);
                }
            }
        });
    }

    private void setupButtons(View view) {
        final Button account = view.findViewById(R.id.account);
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unauthorized users are sent to authorization. When it reports back, with any
                    // result code, the click is replayed. The replay opens the account screen if
                    // the user is now authorized, or asks again if not.
                    if (!PreferencesHelper.isAuthorized(getActivity())) {
                        AuthorizationActivity.show(getActivity(), new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                try {
                                    account.callOnClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        AccountActivity.show(getActivity());
                    }
                    ((DrawerMenuListener) getActivity()).closeDrawers();
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });
        view.findViewById(R.id.explore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ActivityCommunication) getActivity()).replaceFragment(ExploreFragment.newInstance());
                    ((DrawerMenuListener) getActivity()).closeDrawers();
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });
        view.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // NO_HISTORY keeps the store page out of the back stack once left.
                    // NEW_DOCUMENT on API 21 and later, or CLEAR_WHEN_TASK_RESET before that,
                    // together with MULTIPLE_TASK, keeps the store apart from this app's task.
                    int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                    } else {
                        flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", getActivity().getPackageName())));
                    intent.addFlags(flags);
                    // The market: scheme needs an app that handles it. Without one, the same page
                    // opens through the web address, and no flags are added.
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FORMAT_APP_STORE_URL, getActivity().getPackageName()))));
                    }
                    ((DrawerMenuListener) getActivity()).closeDrawers();
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Context context = v.getContext();
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    // The shared text has the form "<app name>: <store address>", offered through
                    // a chooser titled with the share string.
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            context.getString(R.string.app_name).concat(": ").concat(String.format(FORMAT_APP_STORE_URL, context.getPackageName())));
                    v.getContext().startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
                    ((DrawerMenuListener) getActivity()).closeDrawers();
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });
        view.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FeedbackActivity.show(v.getContext());
                    ((DrawerMenuListener) getActivity()).closeDrawers();
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });
    }

    /**
     * On API 21 and later the statusBar view gets top padding equal to the system status bar
     * height. getIdentifier returns 0 when that dimension is not found, and then no padding is
     * applied.
     */
    private void setupPadding(@NonNull View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                final View statusBar = view.findViewById(R.id.statusBar);
                statusBar.setPadding(0, getResources().getDimensionPixelSize(resourceId), 0, 0);
            }
        }
    }

    private void setupContacts(@NonNull View view) {
        // Every row is a ContactItem. Tapping the root row scrolls to the bottom. Tapping a child
        // dials or starts an email, chosen by its id; any other id does nothing.
        mContactAdapter = new BaseExpandableAdapter(mContacts) {
            @NonNull
            @Override
            public AbstractAdapterItem<Object> getItemView(Object type) {
                return new ContactItem(getActivity(), new ContactItem.OnItemClickListener() {
                    @Override
                    public void onClick(@NonNull Contact item) {
                        try {
                            if (item.isRoot()) {
                                // Posted to the view's queue so the scroll runs after pending
                                // layout, such as rows the click has just expanded.
                                mNestedScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mNestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                                    }
                                });
                            } else {
                                switch (item.getId()) {
                                    case Constants.ID_CALL:
                                        call(item.getName());
                                        break;
                                    case Constants.ID_EMAIL:
                                        email(item.getName());
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            ExceptionHelper.displayException(getActivity(), e);
                        }
                    }
                });
            }
        };
        final RecyclerView recyclerView = view.findViewById(R.id.contacts);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mContactAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        refreshContacts();
    }

    /**
     * Rebuilds mContacts from preferences as one root "contacts" row. Its four children are, in
     * order, the delivery text, two phone numbers and one email. With no saved contacts the list
     * stays empty. The adapter is notified either way, so old rows disappear.
     */
    private void refreshContacts() {
        mContacts.clear();
        final Contacts contacts = PreferencesHelper.getContacts(getActivity());
        if (contacts != null) {
            final List<Contact> childs = new ArrayList<>();
            final Contact deliveryText = new Contact();
            // The delivery text gets no id here, unlike the phones and email, whose ids choose
            // dialing or email in the click handler.
            deliveryText.setRoot(false);
            deliveryText.setIconResId(0);
            deliveryText.setName(contacts.getDeliveryText());
            childs.add(deliveryText);
            final Contact phone1 = new Contact();
            phone1.setId(Constants.ID_CALL);
            phone1.setRoot(false);
            phone1.setIconResId(0);
            phone1.setName(contacts.getPhone1());
            childs.add(phone1);
            final Contact phone2 = new Contact();
            phone2.setId(Constants.ID_CALL);
            phone2.setRoot(false);
            phone2.setIconResId(0);
            phone2.setName(contacts.getPhone2());
            childs.add(phone2);
            final Contact email1 = new Contact();
            email1.setId(Constants.ID_EMAIL);
            email1.setRoot(false);
            email1.setIconResId(0);
            email1.setName(contacts.getEmail1());
            childs.add(email1);
            final Contact contact = new Contact();
            contact.setRoot(true);
            contact.setIconResId(R.drawable.ic_call_blue_24dp);
            contact.setName(getString(R.string.сontacts));
            contact.setChildItemList(childs);
            mContacts.add(contact);
        }
        mContactAdapter.notifyDataSetChanged();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. It
     * starts only if some app resolves the intent, and the drawer closes either way.
     */
    private void call(String phone) {
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
        ((DrawerMenuListener) getActivity()).closeDrawers();
    }

    /**
     * The message/rfc822 type asks for apps that handle email messages. EXTRA_EMAIL takes an
     * array, here holding the one address.
     */
    private void email(String email) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        ((DrawerMenuListener) getActivity()).closeDrawers();
    }
}
