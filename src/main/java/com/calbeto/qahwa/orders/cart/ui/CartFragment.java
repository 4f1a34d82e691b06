/*
 * Shows the current cart as an editable or read-only list and keeps its total price text in step
 * with the Cart that OrdersManager emits. It also drives check-out, item editing, deletion with
 * undo, quantity changes, order notes and clearing. Each OrdersManager call runs off the main
 * thread, is observed on it, and its Subscription goes into mSubscription, which onResume creates
 * fresh and onPause unsubscribes, so no callbacks land while paused. Result handlers replace
 * mCart, refill the list the adapter shares, rewrite the total and notify the adapter. Check-out
 * and clear events reach the host through CartActionListener, and the small Action1 classes at the
 * end route stream values back to package-private handlers.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletClosedException;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.fragments.BaseFragment;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.Cart;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CartFragment extends BaseFragment implements CartItemsAdapter.OnItemActionListener {

    private static final String TAG = CartFragment.class.getSimpleName();

    /**
     * Bundle key read in onCreate; when there are no arguments, mEditMode keeps its EDIT default.
     */
    private static final String ARG_EDIT_MODE = "ARG_EDIT_MODE";

    /**
     * Request code sent with the edit activity's intent; onActivityResult has no case for it, so
     * that result goes straight to the superclass.
     */
    private static final int REQUEST_EDIT_ITEM = 0;

    /**
     * EDIT turns on the options menu, adapter editing and onEditClick; any other value gives a
     * read-only cart.
     */
    private int mEditMode = CartEditMode.EDIT;

    /**
     * The same instance is handed to mAdapter, and updateItemsList clears and refills it in place
     * rather than replacing it, so the adapter sees each refill after notifyDataSetChanged; it is
     * also the emptiness check for check-out and clear.
     */
    private List<OrderProduct> mItems;

    /**
     * Created in onResume and unsubscribed in onPause; an unsubscribed CompositeSubscription at
     * once unsubscribes anything added to it later, so a new one must exist before more work is
     * added.
     */
    private CompositeSubscription mSubscription;

    private CartItemsAdapter mAdapter;

    private TextView mTotalCostTextView;

    /**
     * Null until the first load emits, which is why onNoteClick checks it before opening the note
     * dialog.
     */
    private Cart mCart;

    /**
     * Resolved once per load from the cart's outlet brand; later total updates reuse it for the
     * currency.
     */
    private Country mCountry;

    private CartActionListener mCartActionListener;

    private View mLoadingLayout;

    /**
     * Hidden only by clearCart; nothing in this class makes it visible again.
     */
    private View mCheckoutLayout;

    /**
     * Keeps the mode in the fragment arguments, so onCreate reads it back after the fragment is
     * recreated.
     */
    public static CartFragment newInstance(int editMode) {
        CartFragment fragment = new CartFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EDIT_MODE, editMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not kept in the arguments, so the host must set it again on a recreated fragment.
     */
    public void setCartActionListener(CartActionListener listener) {
        mCartActionListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mEditMode = args.getInt(ARG_EDIT_MODE, CartEditMode.EDIT);
        }
        // The note and clear menu exists only in EDIT mode; in other modes onCreateOptionsMenu is
        // not called.
        setHasOptionsMenu(mEditMode == CartEditMode.EDIT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cart, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cart_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before onResume, so the views and mAdapter already exist when the loadCart callback
        // touches them.
        init(getView());
    }

    private void init(View view) {
        mTotalCostTextView = (TextView) view.findViewById(R.id.total_cost_text_view);
        mLoadingLayout = view.findViewById(R.id.layoutProgressBar);
        mCheckoutLayout = view.findViewById(R.id.check_out_layout);
        RecyclerView itemsRecyclerView = (RecyclerView) view.findViewById(R.id.items_recycler_view);
        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        itemsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
        mItems = new ArrayList<>();
        mAdapter = new CartItemsAdapter(getContext(), mItems);
        // Editing controls in the rows follow the same mode that gates onEditClick.
        mAdapter.setCanEdit(mEditMode == CartEditMode.EDIT);
        mAdapter.setOnItemActionListener(this);
        itemsRecyclerView.setAdapter(mAdapter);

        Button checkoutButton = (Button) view.findViewById(R.id.check_out_button);
        checkoutButton.setOnClickListener(v -> onCheckOutButtonClick());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch has only a default branch, so every result, including REQUEST_EDIT_ITEM, is
        // passed on unchanged.
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh composite each time because onPause left the last one unusable; reloading here
        // also picks up changes made while paused, such as from the edit activity.
        mSubscription = new CompositeSubscription();
        loadCart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubscription.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true; only the default branch lets the superclass decide.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.action_note:
                onNoteClick();
                break;
            case R.id.action_clear:
                onClearCartClick();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    private void loadCart() {
        // Cancels pending work in the composite, such as a quantity update, but keeps it usable
        // for the new load.
        mSubscription.clear();
        Subscription subscription = OrdersManager.getInstance(getContext())
                .loadCart()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart -> {
                    mCart = cart;
                    // Currency is found by the chain cart outlet id to outlet to brand to country
                    // id to country, dereferencing each step.
                    Outlet outlet = OutletsDataSource.getInstance().getOutlet(mCart.getOutletId());
                    Brand brand = outlet.getBrand();
                    mCountry = CountriesDataSource.getInstance().getCountry(brand.getCountryId());
                    // List first, then total: for a non-empty cart the real total replaces any
                    // placeholder updateItemsList wrote, then the adapter redraws.
                    updateItemsList();
                    updateTotalCost(mCountry);
                    mAdapter.notifyDataSetChanged();
                }, throwable -> {
                    // Errors are only logged; the list and total keep their previous content.
                    Log.e(TAG, "Error Loading Cart", throwable);
                });
        mSubscription.add(subscription);
    }

    private void onCheckOutButtonClick() {
        // mItems reflects the last emitted cart, so before the first load completes this shows the
        // empty-cart toast.
        if (!mItems.isEmpty()) {
            setLoadingLayoutVisible(true);
            // Pending calls are cancelled and the old composite dropped; the new one holds only
            // the check-out, and the loading layout stays up until one of the two handlers runs.
            mSubscription.clear();
            mSubscription = new CompositeSubscription();
            Subscription subscription = OrdersManager.getInstance(getContext())
                    .checkOutCart()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(CheckedOutAction.create(this),
                            CheckOutErrorAction.create(this));
            mSubscription.add(subscription);
        } else {
            Toast.makeText(getContext(), getString(R.string.empty_cart_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reached through CheckedOutAction once check-out emits its Order.
     */
    void onCheckedOut(Order order) {
        setLoadingLayoutVisible(false);
        onCheckoutSuccess(order);
    }

    void onCheckOutError(Throwable throwable) {
        String title = "Error Checking Out";
        // Defaults to the throwable's own message, which may be null.
        String message = throwable.getMessage();
        // A closed outlet swaps both title and message for fixed text.
        if (throwable instanceof OutletClosedException) {
            title = "Closed Outlet";
            message = "Can't check out order right now";
        }
        setLoadingLayoutVisible(false);
        startResolveError(0, -1, title, message, true, false);
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        // retry the checkout
        onCheckOutButtonClick();
    }

    @Override
    public void onEditClick(@NonNull OrderProduct orderProduct, int position) {
        // Checked here as well as in the adapter, so a read-only cart never opens the editor.
        if (mEditMode == CartEditMode.EDIT) {
            Intent intent = EditOrderProductActivity.getStartIntent(getContext(), orderProduct);
            startActivityForResult(intent, REQUEST_EDIT_ITEM);
        }
    }

    @Override
    public void onDeleteClick(@NonNull OrderProduct orderProduct, int position) {
        // Pending calls are not cancelled; the updated cart arrives through ItemDeletedAction in
        // onItemDeleted.
        Subscription subscription = OrdersManager.getInstance(getContext()).removeFromCart(orderProduct)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ItemDeletedAction.create(this), throwable -> {
                    Log.e(TAG, "Error removing cart item", throwable);
                });
        mSubscription.add(subscription);
    }

    /**
     * Reuses mCountry from the last load, since the removal does not change the outlet.
     */
    void onItemDeleted(Cart cart) {
        mCart = cart;
        updateItemsList();
        updateTotalCost(mCountry);
        mAdapter.notifyDataSetChanged();

        // The undo action calls undoDelete, which asks OrdersManager to restore the removed item.
        Snackbar.make(getView(), R.string.cart_item_delete_snackbar_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.sncakbar_undo_msg, view -> undoDelete())
                .show();
    }

    @Override
    public void onPlusClick(@NonNull OrderProduct orderProduct, int position) {
        // The OrderProduct is changed in place, for example count 2 becomes 3, and the row redraws
        // at once; the total changes only when onCountIncreased receives the cart.
        int count = orderProduct.getCount();
        count++;
        orderProduct.setCount(count);
        mAdapter.notifyDataSetChanged();
        Subscription subscription = OrdersManager.getInstance(getContext()).updateCartItem(orderProduct)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CountIncreasedAction.create(this), CountIncreaseErrorAction.create());
        mSubscription.add(subscription);
    }

    void onCountIncreased(Cart cart) {
        mCart = cart;
        updateTotalCost(mCountry);
    }

    /**
     * Static so CountIncreaseErrorAction can share one instance; its body is empty.
     */
    static void onCountIncreaseError(Throwable throwable) {
    }

    @Override
    public void onMinusClick(@NonNull OrderProduct orderProduct, int position) {
        int count = orderProduct.getCount();
        // One is the floor: count 3 becomes 2, but count 1 stays 1 and updateCartItem is still
        // sent; removing an item takes the delete action.
        if (count > 1) {
            count--;
        }
        orderProduct.setCount(count);
        mAdapter.notifyDataSetChanged();
        Subscription subscription = OrdersManager.getInstance(getContext()).updateCartItem(orderProduct)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CountDecreasedAction.create(this), throwable -> {
                });
        mSubscription.add(subscription);
    }

    /**
     * Like onCountIncreased, only mCart and the total change, because the row was redrawn in
     * onMinusClick.
     */
    void onCountDecreased(Cart cart) {
        mCart = cart;
        updateTotalCost(mCountry);
    }

    /**
     * A null Order or a null product list both leave mItems empty.
     */
    private void updateItemsList() {
        mItems.clear();
        Order order = mCart.getOrder();
        if (order != null) {
            List<OrderProduct> items = order.getOrderProducts();
            if (items != null) {
                mItems.addAll(items);
            }
        }
        // The zero placeholder with a fixed currency label remains only where no updateTotalCost
        // follows, as in clearCart; other callers overwrite it right away.
        if (mItems.isEmpty()) {
            mTotalCostTextView.setText(getString(R.string.total_price_text_holder, 0, "Dhs"));
        }
    }

    private void updateTotalCost(Country country) {
        // A null country still writes the total, with an empty currency; mCart must already be
        // set.
        String currency = country == null ? "" : country.getCurrency();
        mTotalCostTextView.setText(getString(R.string.total_price_text_holder, mCart.getTotalPrice(), currency));
    }

    private void onClearCartClick() {
        // The confirmation dialog appears only when the shown list has items.
        if (!mItems.isEmpty()) {
            showConfirmClearCartDialog();
        } else {
            Toast.makeText(getContext(), getString(R.string.clear_empty_cart_message), Toast.LENGTH_SHORT).show();
        }
    }

    private void showConfirmClearCartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Confirm uses the negative button slot and cancel the positive one; the listener is told
        // as soon as clearCart is subscribed, before the emptied cart arrives.
        builder.setNegativeButton(R.string.clear_confirm_button_text, (dialogInterface, which) -> {
            clearCart();
            if (mCartActionListener != null) {
                mCartActionListener.onCartCleared();
            }
        });
        // Empty handler: the button only dismisses the dialog.
        builder.setPositiveButton(R.string.clear_cancel_button_text, (dialogInterface, which) -> {

        });
        builder.setMessage(R.string.clear_cart_confirm_msg);
        builder.show();
    }

    private void clearCart() {
        Subscription subscription = OrdersManager.getInstance(getContext()).clearCart()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart -> {
                    // The total is not recomputed, so the zero placeholder from updateItemsList
                    // stays, and the check-out area is hidden.
                    mCart = cart;
                    updateItemsList();
                    mAdapter.notifyDataSetChanged();
                    mCheckoutLayout.setVisibility(View.GONE);
                });
        mSubscription.add(subscription);
    }

    private void onNoteClick() {
        // getNoteEditText reads mCart.getOrder(), so the dialog waits for a loaded cart.
        if (mCart != null) {
            showOrderNoteDialog();
        }
    }

    private void showOrderNoteDialog() {
        EditText noteEditText = getNoteEditText();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(noteEditText);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.note_dialog_positive_text, (dialogInterface, which) -> {
            String note = noteEditText.getText().toString();
            // Writes the note onto the Order held by mCart; no OrdersManager call is made here.
            mCart.getOrder().setNotes(note);
        });
        builder.setNegativeButton(R.string.cancel_button_text, null);
        builder.show();
    }

    /**
     * Prefilled with the current notes and padded equally on all four sides.
     */
    private EditText getNoteEditText() {
        EditText noteEditText = new EditText(getActivity());
        noteEditText.setHint(R.string.note_edit_text_hint);
        noteEditText.setPadding(
                getResources().getDimensionPixelSize(R.dimen.note_edit_text_padding),
                getResources().getDimensionPixelSize(R.dimen.note_edit_text_padding),
                getResources().getDimensionPixelSize(R.dimen.note_edit_text_padding),
                getResources().getDimensionPixelSize(R.dimen.note_edit_text_padding)
        );
        noteEditText.setText(mCart.getOrder().getNotes());
        return noteEditText;
    }

    /**
     * The restored cart goes through the same refresh steps as loadCart, reusing mCountry.
     */
    private void undoDelete() {
        Subscription subscription = OrdersManager.getInstance(getContext()).undoRemove()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart -> {
                    mCart = cart;
                    updateItemsList();
                    updateTotalCost(mCountry);
                    mAdapter.notifyDataSetChanged();
                }, throwable -> {
                    Log.e(TAG, "Error undo delete order", throwable);
                });
        mSubscription.add(subscription);
    }

    /**
     * clearCart is subscribed before the host hears of success, so the local cart empties while
     * the host handles the Order.
     */
    private void onCheckoutSuccess(Order order) {
        Toast.makeText(getContext(), "Checkout Successful", Toast.LENGTH_LONG).show();
        clearCart();
        if (mCartActionListener != null) {
            mCartActionListener.onCheckoutSuccess(order);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden layout takes no space.
     */
    private void setLoadingLayoutVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mLoadingLayout.setVisibility(visibility);
    }

    /**
     * Host callbacks; the fragment checks for a null listener before each call.
     */
    public interface CartActionListener {

        /**
         * Called after a successful check-out with the Order the check-out stream emitted.
         */
        void onCheckoutSuccess(@NonNull Order order);

        /**
         * Called when the user confirms clearing in the dialog.
         */
        void onCartCleared();

    }

    /*
     * Adapts an RxJava Action1 to the CartFragment it was built with: call casts the emitted value to
     * Order and passes it to that fragment's check-out click handler.
     */
    private static final class CheckedOutAction implements Action1 {
        /**
         * A strong reference, kept as long as the Subscription holding this action.
         */
        private final CartFragment fragment;

        private CheckedOutAction(CartFragment cartFragment) {
            this.fragment = cartFragment;
        }

        /**
         * A new instance on each call.
         */
        public static Action1 create(CartFragment cartFragment) {
            return new CheckedOutAction(cartFragment);
        }

        /**
         * Delegates to onCheckedOut, which hides the loading layout before the success path.
         */
        public void call(Object obj) {
            // The cast throws ClassCastException if the stream emits anything other than an Order.
            this.fragment.onCheckedOut((Order) obj);
        }
    }

    /*
     * Adapts an RxJava Action1 error callback to a CartFragment: call casts the emitted value to
     * Throwable and hands it to the fragment's check-out click error handler.
     */
    private static final class CheckOutErrorAction implements Action1 {
        private final CartFragment fragment;

        private CheckOutErrorAction(CartFragment cartFragment) {
            this.fragment = cartFragment;
        }

        /**
         * Each call returns a new instance bound to the given fragment.
         */
        public static Action1 create(CartFragment cartFragment) {
            return new CheckOutErrorAction(cartFragment);
        }

        public void call(Object obj) {
            // Delegates to onCheckOutError, which picks the title and message and starts error
            // resolution.
            this.fragment.onCheckOutError((Throwable) obj);
        }
    }

    /*
     * Forwards each value from an RxJava stream, cast to Cart, to the delete-click handler of the
     * CartFragment captured when the instance was built.
     */
    private static final class ItemDeletedAction implements Action1 {
        /**
         * A strong reference to the fragment whose onItemDeleted receives each cart.
         */
        private final CartFragment fragment;

        private ItemDeletedAction(CartFragment cartFragment) {
            this.fragment = cartFragment;
        }

        /**
         * Returns a new instance on every call, and that instance keeps the fragment reference for as
         * long as it is held.
         */
        public static Action1 create(CartFragment cartFragment) {
            return new ItemDeletedAction(cartFragment);
        }

        public void call(Object obj) {
            // onItemDeleted refreshes the list and total and offers undo in a snackbar.
            this.fragment.onItemDeleted((Cart) obj);
        }
    }

    /*
     * Forwards each value from an RxJava stream, cast to Cart, to the plus-click handler of the
     * CartFragment captured when the instance was built.
     */
    private static final class CountIncreasedAction implements Action1 {
        /**
         * A strong reference to the fragment whose onCountIncreased receives each cart.
         */
        private final CartFragment fragment;

        private CountIncreasedAction(CartFragment cartFragment) {
            this.fragment = cartFragment;
        }

        /**
         * Returns a new instance on every call, and that instance keeps the fragment reference for as
         * long as it is held.
         */
        public static Action1 create(CartFragment cartFragment) {
            return new CountIncreasedAction(cartFragment);
        }

        public void call(Object obj) {
            // onCountIncreased stores the cart and rewrites only the total.
            this.fragment.onCountIncreased((Cart) obj);
        }
    }

    /*
     * Passes each Throwable to a static CartFragment handler for plus-click errors.
     */
    private static final class CountIncreaseErrorAction implements Action1 {
        /**
         * No fragment is captured, so one shared instance serves every caller.
         */
        private static final CountIncreaseErrorAction instance = new CountIncreaseErrorAction();

        private CountIncreaseErrorAction() {
        }

        public static Action1 create() {
            // The same shared instance for every call.
            return instance;
        }

        public void call(Object obj) {
            // Forwards to a static handler with an empty body, so these errors go no further.
            CartFragment.onCountIncreaseError((Throwable) obj);
        }
    }

    /*
     * Forwards each value from an RxJava stream, cast to Cart, to the minus-click handler of the
     * CartFragment captured when the instance was built.
     */
    private static final class CountDecreasedAction implements Action1 {
        /**
         * A strong reference to the fragment whose onCountDecreased receives each cart.
         */
        private final CartFragment fragment;

        private CountDecreasedAction(CartFragment cartFragment) {
            this.fragment = cartFragment;
        }

        /**
         * Returns a new instance on every call, and that instance keeps the fragment reference for as
         * long as it is held.
         */
        public static Action1 create(CartFragment cartFragment) {
            return new CountDecreasedAction(cartFragment);
        }

        public void call(Object obj) {
            // onCountDecreased stores the cart and rewrites only the total.
            this.fragment.onCountDecreased((Cart) obj);
        }
    }
}
