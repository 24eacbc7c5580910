/*
 * Wraps the shop's REST API, served under the configured host plus "api/", in a single Retrofit
 * client whose public methods each start one asynchronous request and report back through a
 * ServiceCallback. Every method builds a Call from the ServiceApi interface and enqueues it. The
 * response handler runs checkResponse, then pulls the useful part out of the BaseResponse envelope
 * (data, error flag, message) and any inner wrapper class. Network failures, server-flagged
 * errors, HTTP errors and missing fields all reach the callback as an Exception with null data.
 * Several endpoints of the same shape share one private enqueue helper. The only shared state is
 * the lazily created singleton's Retrofit instance and generated service.
 */
package kz.brareno.brareno.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.lang.annotation.Annotation;

import kz.brareno.brareno.DeliveryPrice;
import kz.brareno.brareno.User;
import kz.brareno.brareno.account.address.Address;
import kz.brareno.brareno.account.order.Order;
import kz.brareno.brareno.account.order.OrderDetail;
import kz.brareno.brareno.account.order.OrderStatus;
import kz.brareno.brareno.cart.Cart;
import kz.brareno.brareno.category.Category;
import kz.brareno.brareno.contacts.Contacts;
import kz.brareno.brareno.explore.Stock;
import kz.brareno.brareno.good.Pagination;
import kz.brareno.brareno.good.Product;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public final class ServerHelper {

    public static final String FORMAT_URL_PRODUCT_SHOW = "http://shop.example/product/%d/show";

    /**
     * Header name that carries the user token on authenticated endpoints; logout instead sends the
     * same name as a form field.
     */
    private static final String KEY_USER_TOKEN = "user-token";
    private static final String TAG = "serverHelper";
    /**
     * Read once when the class loads, from the system property "brareno.url.host", falling back to
     * the default. It must end with a slash, because "api/" and image paths are appended by plain
     * concatenation and Retrofit requires a base URL ending in "/".
     */
    private static final String URL_HOST = System.getProperty("brareno.url.host", "https://shop.example/");

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ServerHelper mHelper = null;

    /**
     * Kept alongside the service so checkResponse can ask it for the same Gson converter when
     * parsing error bodies.
     */
    private final Retrofit mRetrofit;
    private final ServiceApi mService;

    /**
     * Lazily builds the instance on first use; every later call returns that same object.
     */
    public static ServerHelper getInstance() {
        if (mHelper == null)
            mHelper = new ServerHelper();
        return mHelper;
    }

    private ServerHelper() {
        // Date fields are parsed with the pattern "yyyy-MM-dd HH:mm:ss". Lenient mode lets Gson
        // accept JSON that is not strictly well formed.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").setLenient().create();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(URL_HOST.concat("api/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Retrofit generates the ServiceApi implementation from the interface's annotations.
        mService = mRetrofit.create(ServiceApi.class);
    }
    // <editor-fold defaultstate="collapsed" desc="interfaces & classes">

    public interface ServiceCallback<T> {
        /**
         * In the shown code, error is null when the request and checkResponse succeeded, though
         * data may still be null. On any failure, data is null and error is set.
         */
        void onResponse(T data, Exception error);
    }

    private class DeliveryPriceResponse {
        private DeliveryPrice deliveryPrice;
    }

    /**
     * Wrapper for the "data" object of the contacts endpoint; Gson maps the "contacts" key to the
     * field by its name.
     */
    private class ContactsResponse {
        private Contacts contacts;
    }

    /**
     * Wrapper for the "data" object of order detail; Gson maps the "order" key to the field by its
     * name.
     */
    private class OrderDetailResponse {
        private OrderDetail order;

        public OrderDetail getOrder() {
            return order;
        }

        public void setOrder(OrderDetail order) {
            this.order = order;
        }
    }

    /**
     * Wrapper whose type argument comes from the generic return type declared in ServiceApi, so
     * Gson can build Pagination<Order[]> for the "orders" key.
     */
    private class OrdersHistoryResponse<T> {
        private Pagination<T> orders;

        public Pagination<T> getOrders() {
            return orders;
        }

        public void setOrders(Pagination<T> orders) {
            this.orders = orders;
        }
    }

    /**
     * JSON body of the cart/send request. Latitude and longitude are boxed Doubles so they stay
     * null when no location is given; Gson skips null fields by default, since serializeNulls is
     * not enabled. The int paymentType is always sent.
     */
    private class CartBody {
        private Address address;
        private String descriptions;
        private String email;
        private Double latitude;
        private Double longitude;
        /**
         * Serialized under the snake_case key the server expects.
         */
        @SerializedName("payment_type")
        private int paymentType;
        private Cart[] products;

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }

        public Cart[] getProducts() {
            return products;
        }

        public void setProducts(Cart[] products) {
            this.products = products;
        }

        public String getDescriptions() {
            return descriptions;
        }

        public void setDescriptions(String descriptions) {
            this.descriptions = descriptions;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public int getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(int paymentType) {
            this.paymentType = paymentType;
        }
    }

    /**
     * Maps the "address" object inside "data" for the add and edit calls.
     */
    private final class AddressResponse {
        @SerializedName("address")
        private Address address;

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }
    }

    /**
     * Maps the "addresses" array inside "data".
     */
    private final class AddressesResponse {
        @SerializedName("addresses")
        private Address[] addresses;

        public Address[] getAddresses() {
            return addresses;
        }

        public void setAddresses(Address[] addresses) {
            this.addresses = addresses;
        }
    }

    /**
     * Maps the "user" object inside "data" for both reading and updating the user.
     */
    private final class UserResponse {
        @SerializedName("user")
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    /**
     * Maps the "token" string that register and login hand back to their callers.
     */
    private final class AuthorizationResponse {
        @SerializedName("token")
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Maps the single "product" object inside "data".
     */
    private final class ProductResponse {
        @SerializedName("product")
        private Product product;

        public Product getProduct() {
            return product;
        }

        public void setProduct(Product product) {
            this.product = product;
        }
    }

    /**
     * Maps the paginated "products" object. T is Product[] for every products endpoint in
     * ServiceApi.
     */
    private final class ProductsResponse<T> {
        @SerializedName("products")
        private Pagination<T> products;

        public Pagination<T> getProducts() {
            return products;
        }

        public void setProducts(Pagination<T> products) {
            this.products = products;
        }
    }

    /**
     * The JSON key is "promotions", even though the field and endpoint are named stocks.
     */
    private final class StockResponse {
        @SerializedName("promotions")
        private Stock[] stocks;

        Stock[] getStocks() {
            return stocks;
        }

        public void setStocks(Stock[] stocks) {
            this.stocks = stocks;
        }
    }

    /**
     * Maps the "categories" array. The same wrapper serves both top-level and child category
     * requests.
     */
    private final class CategoriesResponse {
        @SerializedName("categories")
        private Category[] categories;

        Category[] getCategories() {
            return categories;
        }

        public void setCategories(Category[] categories) {
            this.categories = categories;
        }
    }

    /**
     * Maps the "message" string that cartSend returns to its caller.
     */
    public class MessageResponse {
        @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Envelope around every response: "data" holds the payload, "error" flags a server-side
     * failure, and "message" carries its text. Gson resolves T from the Call's declared type;
     * calls declared with the raw type get untyped data.
     */
    public class BaseResponse<T> {
        @SerializedName("data")
        private T data;
        @SerializedName("error")
        private Boolean error;
        @SerializedName("message")
        private String message;

        /**
         * Returns the boxed flag; checkResponse unboxes it in a condition.
         */
        Boolean isError() {
            return error;
        }

        public void setError(Boolean error) {
            this.error = error;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }
    }

    /**
     * Paths are relative to the base URL. Methods that take KEY_USER_TOKEN as a header need a
     * logged-in user's token.
     */
    interface ServiceApi {

        @GET("user")
        Call<BaseResponse<UserResponse>> getUser(@Header(KEY_USER_TOKEN) String userToken);

        @PUT("user")
        Call<BaseResponse<UserResponse>> setUser(@Header(KEY_USER_TOKEN) String userToken, @Body User user);

        @GET("categories")
        Call<BaseResponse<CategoriesResponse>> getCategories();

        /**
         * Same response shape as the top-level list, but limited to the children of the given
         * category id.
         */
        @GET("categories/{id}/childs")
        Call<BaseResponse<CategoriesResponse>> getCategories(@Path("id") int id);

        /**
         * The fields filter is fixed inside the path, so the server returns only id, name and
         * image for each stock.
         */
        @GET("stocks?fields=id,name,image")
        Call<BaseResponse<StockResponse>> getStocks();

        /**
         * Page, sort and order go in the query string. Retrofit leaves out query parameters whose
         * value is null, so a null sort or order is simply not sent.
         */
        @GET("categories/{categoryId}/products")
        Call<BaseResponse<ProductsResponse<Product[]>>> getProductsByCategoryId(@Path("categoryId") int categoryId,
                                                                                @Query("page") int page,
                                                                                @Query("sort") String sort,
                                                                                @Query("order") String order);

        /**
         * Page is a boxed Integer here, so null would drop the parameter. The public wrapper
         * always passes an int.
         */
        @GET("stocks/{stockId}/products")
        Call<BaseResponse<ProductsResponse<Product[]>>> getProductsByStockId(@Path("stockId") int stockId,
                                                                             @Query("page") Integer page);

        @GET("brands/{id}/products")
        Call<BaseResponse<ProductsResponse<Product[]>>> getProductsByBrandId(@Path("id") int id, @Query("page") int page);

        @GET("products/search")
        Call<BaseResponse<ProductsResponse<Product[]>>> searchProducts(@Query("search") String search,
                                                                       @Query("page") int page);

        @GET("products/{id}")
        Call<BaseResponse<ProductResponse>> getProduct(@Path("id") int id);

        /**
         * Raw BaseResponse; callers get only the error flag and message, with untyped data.
         */
        @FormUrlEncoded
        @POST("feedback")
        Call<BaseResponse> feedback(@Field("email") String email, @Field("text") String text);

        @FormUrlEncoded
        @POST("auth/register")
        Call<BaseResponse<AuthorizationResponse>> register(@Field("email") String email,
                                                           @Field("password") String password,
                                                           @Field("password_confirmation") String passwordConfirmation);

        @FormUrlEncoded
        @POST("auth/login")
        Call<BaseResponse<AuthorizationResponse>> login(@Field("email") String email,
                                                        @Field("password") String password);

        /**
         * Unlike the authenticated endpoints, the token goes in the form body under the header's
         * name.
         */
        @FormUrlEncoded
        @POST("auth/logout")
        Call<BaseResponse> logout(@Field("user-token") String userToken);

        @FormUrlEncoded
        @POST("auth/reminder")
        Call<BaseResponse> remind(@Field("email") String email);

        /**
         * Form-encoded PUT that sends the token as a header and the three password fields in the
         * body.
         */
        @FormUrlEncoded
        @PUT("user/password")
        Call<BaseResponse> changePassword(@Header(KEY_USER_TOKEN) String userToken,
                                          @Field("old_password") String oldPassword,
                                          @Field("password") String password,
                                          @Field("password_confirmation") String passwordConfirmation);

        @GET("user/addresses")
        Call<BaseResponse<AddressesResponse>> getAddresses(@Header(KEY_USER_TOKEN) String userToken);

        @POST("user/addresses")
        Call<BaseResponse<AddressResponse>> addAddress(@Header(KEY_USER_TOKEN) String userToken,
                                                       @Body Address address);

        /**
         * The id in the path selects the address; the full address is also sent as the JSON body.
         */
        @PUT("user/addresses/{id}")
        Call<BaseResponse<AddressResponse>> editAddress(@Header(KEY_USER_TOKEN) String userToken,
                                                        @Path("id") int id,
                                                        @Body Address address);

        @DELETE("user/addresses/{id}")
        Call<BaseResponse> deleteAddress(@Header(KEY_USER_TOKEN) String userToken, @Path("id") int id);

        /**
         * CartBody is serialized by the Gson converter into the JSON request body.
         */
        @POST("cart/send")
        Call<BaseResponse<MessageResponse>> cartSend(@Header(KEY_USER_TOKEN) String userToken,
                                                     @Body CartBody body);

        /**
         * Status is sent as the integer produced by OrderStatus.toInt.
         */
        @GET("cart/orders")
        Call<BaseResponse<OrdersHistoryResponse<Order[]>>> getOrdersHistory(@Header(KEY_USER_TOKEN) String userToken,
                                                                            @Query("page") int page,
                                                                            @Query("status") int status);

        @GET("cart/orders/{id}")
        Call<BaseResponse<OrderDetailResponse>> getOrderDetail(@Header(KEY_USER_TOKEN) String userToken,
                                                               @Path("id") int orderId);

        /**
         * No inner wrapper: "data" is parsed directly as a DeliveryPrice.
         */
        @GET("cart/delivery-price")
        Call<BaseResponse<DeliveryPrice>> getDeliveryPrice();

        @GET("contacts")
        Call<BaseResponse<ContactsResponse>> getContacts();
    }
    // </editor-fold>

    public void getCategories(ServiceCallback<Category[]> callback) {
        // Requests the top-level category list.
        enqueueCategories(mService.getCategories(), callback);
    }

    /**
     * Requests the child categories of the category with the given id.
     */
    public void getCategories(int id, ServiceCallback<Category[]> callback) {
        enqueueCategories(mService.getCategories(id), callback);
    }

    /**
     * Shared by both getCategories overloads. Retrofit on Android runs these callbacks on the main
     * thread by default, so the ServiceCallback may touch views.
     */
    private void enqueueCategories(Call<BaseResponse<CategoriesResponse>> call,
                                   final ServiceCallback<Category[]> callback) {
        call.enqueue(new Callback<BaseResponse<CategoriesResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<CategoriesResponse>> call,
                                   Response<BaseResponse<CategoriesResponse>> response) {
                // With a null callback the request still runs, but its result is dropped.
                if (callback != null)
                    try {
                        checkResponse(response);
                        // A null body or a null data object throws NullPointerException here; the
                        // catch below turns it into an error result.
                        callback.onResponse(response.body().data.getCategories(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<CategoriesResponse>> call, Throwable t) {
                // Wraps the transport Throwable so callers always receive an Exception.
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * Delivers the stocks array read from the "promotions" key, or an error.
     */
    public void getStocks(final ServiceCallback<Stock[]> callback) {
        final Call<BaseResponse<StockResponse>> call = mService.getStocks();
        call.enqueue(new Callback<BaseResponse<StockResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<StockResponse>> call,
                                   Response<BaseResponse<StockResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data.getStocks(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<StockResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    public void setImage(@NonNull final Context ctx, @NonNull final String url, @NonNull final ImageView imageView) {
        if (!TextUtils.isEmpty(url))
            Picasso.with(ctx).load(URL_HOST.concat(url)).into(imageView);
    }

    /**
     * Sort and order are passed through unchanged as query values; the result is one Pagination
     * page of products.
     */
    public void getProductsByCategoryId(final int categoryId, final int page, final String sort, final String order,
                                        final ServiceCallback<Pagination<Product[]>> callback) {
        enqueueProducts(mService.getProductsByCategoryId(categoryId, page, sort, order), callback);
    }

    public void getProductsByStockId(final int stockId, final int page, final ServiceCallback<Pagination<Product[]>> callback) {
        enqueueProducts(mService.getProductsByStockId(stockId, page), callback);
    }

    public void getProductsByBrandId(final int id, final int page,
                                     final ServiceCallback<Pagination<Product[]>> callback) {
        enqueueProducts(mService.getProductsByBrandId(id, page), callback);
    }

    public void searchProducts(@NonNull final String text, final int page,
                               final ServiceCallback<Pagination<Product[]>> callback) {
        enqueueProducts(mService.searchProducts(text, page), callback);
    }

    /**
     * Shared by the category, stock, brand and search calls, which all return the same paginated
     * products wrapper.
     */
    private void enqueueProducts(final Call<BaseResponse<ProductsResponse<Product[]>>> call, final ServiceCallback<Pagination<Product[]>> callback) {
        call.enqueue(new Callback<BaseResponse<ProductsResponse<Product[]>>>() {
            @Override
            public void onResponse(Call<BaseResponse<ProductsResponse<Product[]>>> call, Response<BaseResponse<ProductsResponse<Product[]>>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        // Hands back the Pagination object itself, so the caller can read paging
                        // data as well as the products.
                        callback.onResponse(response.body().getData().getProducts(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<ProductsResponse<Product[]>>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    public void feedback(@NonNull final String email, @NonNull final String message,
                         final ServiceCallback<BaseResponse> callback) {
        // The callback receives the whole envelope, so it can show the server's message.
        baseEnqueue(mService.feedback(email, message), callback);
    }

    /**
     * Fire-and-forget: with no callback, both success and failure are ignored.
     */
    public void logout(final String userToken) {
        baseEnqueue(mService.logout(userToken), null);
    }

    /**
     * Hands the whole BaseResponse to the callback instead of unwrapping a field, for endpoints
     * whose data is untyped.
     */
    private void baseEnqueue(@NonNull final Call<BaseResponse> call, final ServiceCallback<BaseResponse> callback) {
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * Loads one product by id and delivers the inner Product object.
     */
    public void getProduct(final int id, final ServiceCallback<Product> callback) {
        final Call<BaseResponse<ProductResponse>> call = mService.getProduct(id);
        call.enqueue(new Callback<BaseResponse<ProductResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<ProductResponse>> call,
                                   Response<BaseResponse<ProductResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data.getProduct(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<ProductResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * On success the callback receives the auth token string, not a User.
     */
    public void register(@NonNull final String email, @NonNull final String password,
                         @NonNull final String confirmation, final ServiceCallback<String> callback) {
        authorizationEnqueue(mService.register(email, password, confirmation), callback);
    }

    public void login(@NonNull final String email, @NonNull final String password,
                      final ServiceCallback<String> callback) {
        // Shares the token extraction with register, because both endpoints answer with the same
        // shape.
        authorizationEnqueue(mService.login(email, password), callback);
    }

    /**
     * Unwraps data.token. A successful response without data ends in a NullPointerException, which
     * reaches the callback as an error.
     */
    private void authorizationEnqueue(@NonNull final Call<BaseResponse<AuthorizationResponse>> call,
                                      final ServiceCallback<String> callback) {
        call.enqueue(new Callback<BaseResponse<AuthorizationResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<AuthorizationResponse>> call, Response<BaseResponse<AuthorizationResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data.getToken(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<AuthorizationResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    public void remind(@NonNull final String email, final ServiceCallback<BaseResponse> callback) {
        baseEnqueue(mService.remind(email), callback);
    }

    /**
     * Token is sent as a header; the current, new and confirmation passwords are sent as form
     * fields.
     */
    public void changePassword(final String userToken, @NonNull final String currentPassword,
                               @NonNull final String newPassword, @NonNull final String confirmation,
                               final ServiceCallback<BaseResponse> callback) {
        baseEnqueue(mService.changePassword(userToken, currentPassword, newPassword, confirmation), callback);
    }

    public void getUser(final String userToken, final ServiceCallback<User> callback) {
        userEnqueue(mService.getUser(userToken), callback);
    }

    /**
     * Sends the User as JSON and delivers the user object the server returns, not the one passed
     * in.
     */
    public void setUser(final String userToken, @NonNull final User user, final ServiceCallback<User> callback) {
        userEnqueue(mService.setUser(userToken, user), callback);
    }

    /**
     * Shared by getUser and setUser, which both answer with the "user" wrapper.
     */
    private void userEnqueue(@NonNull final Call<BaseResponse<UserResponse>> call, final ServiceCallback<User> callback) {
        call.enqueue(new Callback<BaseResponse<UserResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserResponse>> call, Response<BaseResponse<UserResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data.getUser(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * Delivers the user's saved addresses as an array, or an error.
     */
    public void getAddresses(final String userToken, final ServiceCallback<Address[]> callback) {
        final Call<BaseResponse<AddressesResponse>> call = mService.getAddresses(userToken);
        call.enqueue(new Callback<BaseResponse<AddressesResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<AddressesResponse>> call,
                                   Response<BaseResponse<AddressesResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data.getAddresses(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<AddressesResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    public void addAddress(final String userToken, @NonNull final Address address,
                           final ServiceCallback<Address> callback) {
        addressEnqueue(mService.addAddress(userToken, address), callback);
    }

    public void editAddress(final String userToken, @NonNull final Address address,
                            final ServiceCallback<Address> callback) {
        // The address object must already carry its server id, because that id selects the path.
        addressEnqueue(mService.editAddress(userToken, address.getId(), address), callback);
    }

    /**
     * The callback receives the raw envelope; no address object comes back.
     */
    public void deleteAddress(final String userToken, final int id, ServiceCallback<BaseResponse> callback) {
        baseEnqueue(mService.deleteAddress(userToken, id), callback);
    }

    /**
     * Shared by add and edit, which both answer with the "address" wrapper.
     */
    private void addressEnqueue(@NonNull final Call<BaseResponse<AddressResponse>> call,
                                final ServiceCallback<Address> callback) {
        call.enqueue(new Callback<BaseResponse<AddressResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<AddressResponse>> call,
                                   Response<BaseResponse<AddressResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data.getAddress(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<AddressResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * Builds the order body from the arguments and, on success, delivers the server's confirmation
     * message. The location may be null.
     */
    public void cartSend(final String userToken, @NonNull final Address address,
                         @NonNull final Cart[] products, final String email, final String descriptions,
                         LatLng location, int paymentType, final ServiceCallback<String> callback) {
        final CartBody body = new CartBody();
        body.setAddress(address);
        body.setProducts(products);
        body.setEmail(email);
        body.setDescriptions(descriptions);
        body.setPaymentType(paymentType);
        // Without a location, the coordinates stay null and Gson leaves them out of the JSON.
        if (location != null) {
            body.setLatitude(location.latitude);
            body.setLongitude(location.longitude);
        }

        final Call<BaseResponse<MessageResponse>> call = mService.cartSend(userToken, body);
        call.enqueue(new Callback<BaseResponse<MessageResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<MessageResponse>> call,
                                   Response<BaseResponse<MessageResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        // A successful response without data, or without a message, ends in an
                        // exception or a null message, not a crash.
                        callback.onResponse(response.body().getData().getMessage(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<MessageResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * The OrderStatus enum becomes its integer form before it is sent as the "status" query
     * parameter.
     */
    public void getOrdersHistory(final String userToken, final int page, @NonNull final OrderStatus status,
                                 final ServiceCallback<Pagination<Order[]>> callback) {
        final Call<BaseResponse<OrdersHistoryResponse<Order[]>>> call = mService.getOrdersHistory(userToken, page,
                status.toInt());
        call.enqueue(new Callback<BaseResponse<OrdersHistoryResponse<Order[]>>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrdersHistoryResponse<Order[]>>> call,
                                   Response<BaseResponse<OrdersHistoryResponse<Order[]>>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        // Delivers the Pagination wrapper itself, so the caller gets paging
                        // information with the orders.
                        callback.onResponse(response.body().getData().getOrders(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrdersHistoryResponse<Order[]>>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * Loads one order's details by id, using the user's token as a header.
     */
    public void getOrderDetail(final String userToken, final int orderId, final ServiceCallback<OrderDetail> callback) {
        final Call<BaseResponse<OrderDetailResponse>> call = mService.getOrderDetail(userToken, orderId);
        call.enqueue(new Callback<BaseResponse<OrderDetailResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderDetailResponse>> call,
                                   Response<BaseResponse<OrderDetailResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().getData().getOrder(), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderDetailResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * The payload is the data object itself, because this endpoint declares no inner wrapper.
     */
    public void getDeliveryPrice(ServiceCallback<DeliveryPrice> callback) {
        final Call<BaseResponse<DeliveryPrice>> call = mService.getDeliveryPrice();
        call.enqueue(new Callback<BaseResponse<DeliveryPrice>>() {
            @Override
            public void onResponse(Call<BaseResponse<DeliveryPrice>> call,
                                   Response<BaseResponse<DeliveryPrice>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        callback.onResponse(response.body().data, null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<DeliveryPrice>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    public void getContacts(ServiceCallback<Contacts> callback) {
        final Call<BaseResponse<ContactsResponse>> call = mService.getContacts();
        call.enqueue(new Callback<BaseResponse<ContactsResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<ContactsResponse>> call,
                                   Response<BaseResponse<ContactsResponse>> response) {
                if (callback != null)
                    try {
                        checkResponse(response);
                        // Unlike the other handlers, this guards against missing data and delivers
                        // null contacts rather than raising a NullPointerException.
                        callback.onResponse((response.body().data != null ? response.body().data.contacts : null), null);
                    } catch (Exception e) {
                        callback.onResponse(null, e);
                    }
            }

            @Override
            public void onFailure(Call<BaseResponse<ContactsResponse>> call, Throwable t) {
                if (callback != null)
                    callback.onResponse(null, new Exception(t));
            }
        });
    }

    /**
     * Checks run in this order. First, a parsed body whose error flag is true throws with the
     * server's message, even on an HTTP 2xx status. Next, for a non-2xx status, the error body is
     * parsed as a BaseResponse with the same Gson converter and its message is used when it flags
     * an error. Otherwise the HTTP reason phrase is used: for example, a 404 whose body lacks the
     * flag throws "Not Found". A converter failure also propagates, so callers' catch blocks
     * report it.
     */
    private void checkResponse(final Response response) throws Exception {
        // Raw cast is valid because every ServiceApi call declares a BaseResponse result. For
        // non-2xx responses Retrofit leaves body() null, so this first check is skipped.
        final BaseResponse body = (BaseResponse) response.body();
        if (body != null && body.isError())
            throw new Exception(body.getMessage());

        if (!response.isSuccessful()) {
            if (response.errorBody() != null) {
                final Converter<ResponseBody, BaseResponse> converter = mRetrofit.responseBodyConverter(
                        BaseResponse.class, new Annotation[0]);
                final BaseResponse error = converter.convert(response.errorBody());
                if (error != null && error.isError())
                    throw new Exception(error.getMessage());
            }
            // Reached for any non-2xx response whose error body is missing or not flagged as an
            // error.
            throw new Exception(response.message());
        }
    }
}
