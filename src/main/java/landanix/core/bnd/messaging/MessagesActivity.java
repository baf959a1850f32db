package landanix.core.bnd.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import landanix.core.bnd.R;
import landanix.core.bnd.client.filechooser.TFileUIUtil;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class MessagesActivity extends Activity {
    
    private static final String TAG = MessagesActivity.class.getCanonicalName();    
    public static final int MESSAGE_REQUEST_CODE = 96;

    private boolean useWaitSpinner = true;    
    private boolean progressRequest = false;
    
    private RecyclerView mRecyclerView = null;
    private TextView emptyView = null;
    private Map<String,Bitmap> icons = new HashMap<String,Bitmap>();

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);  
        LogHelper.d(TAG, "onCreate");
        loadUI();        
    }
    
    @Override
    public void onStart() {
        super.onStart();        
    }
    
    @Override
    public void onRestart() {
       super.onRestart();
       LogHelper.d(TAG, "onRestart");
    }
    
    @Override
    public void onResume() {
        super.onResume();        
        LogHelper.d(TAG, "onResume");
    }      
    
    @Override
    public void onPause() { 
        super.onPause();            
        LogHelper.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    public void loadUI() {        
                
        // A window feature must be requested before setContentView. The flag records whether the
        // request succeeded, so spinner calls are made only when the feature is present.
        if (useWaitSpinner && !progressRequest) {
            progressRequest = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }

        setContentView(R.layout.messages);        
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true); 
            getActionBar().setDisplayShowTitleEnabled(true); 
            getActionBar().setTitle(getString(R.string.messages_title));
        }        
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = (TextView) findViewById(R.id.message_empty);
        
        String trigger = "APP";
        long msgid = 0;
        
        // A non-empty "fcm_msgid" extra means the screen was opened from a notification. That
        // message is opened once the list loads, and its trigger is set to "NOT" instead of "APP".
        // A msgid of 0 means no message is opened.
        if (this.getIntent().getExtras() != null) {
            String receivedMsgid = (String) this.getIntent().getExtras().get("fcm_msgid");
            if ((receivedMsgid != null) && (receivedMsgid.length() > 0)) {
                msgid = Conf.getLong(receivedMsgid);
                trigger = "NOT";
            }
        }                
        
        loadMessages(msgid,trigger);
    }
    
    public void loadMessages(long msgid, String trigger) {                        
        //load messages    
        
        final AndroidS3Conf s3Conf = new AndroidS3Conf();
        final List<String> uids = s3Conf.getInstalledExtId(this.getSharedPreferences("landanix", Activity.MODE_PRIVATE));
        // The handler is bound to the calling UI thread, so the runnable posted from the worker
        // thread updates views on the UI thread.
        Handler handler = new Handler();
        
        if (progressRequest) {
            setProgressBarIndeterminateVisibility(true);
        }                

        new Thread() {
            @Override
            public void run() {
                RFMessages messages = s3Conf.loadMessages("NEMRA", uids, MessagesActivity.this, null);
                //annotate the returned messages with the icons
                //push headers to denote unread and read messages
                if (messages != null) {
                    Map<String, List<RFMessage>> messagesMap = messages.getMessagesMap();
                    Integer unreadQty = messages.getStats().get("UNREAD");
                    if ((unreadQty != null) && (unreadQty.intValue() > 0)) {
                        RFMessage msgHeader = new RFMessage();
                        msgHeader.setMType(RFMessage.TYPE_HEADER);                
                        msgHeader.setUserStatus(RFMessage.USERSTATUS_UNREAD);                
                        msgHeader.setTitleLeft(MessagesActivity.this.getString(R.string.messages_unread));
                        msgHeader.setTitleRight(MessagesActivity.this.getString(R.string.messages_markall_read));
                        List<RFMessage> headerMsgList = new ArrayList<RFMessage>();
                        headerMsgList.add(msgHeader);
                        // Headers go into the same map as the loaded messages, under keys starting
                        // with "header", so the UI step merges them with the content rows. Each
                        // header takes the user status of the group it titles, which is what lets
                        // the sort place it.
                        messagesMap.put("header.unread", headerMsgList);
                    }
                    Integer readQty = messages.getStats().get("READ");
                    if ((readQty != null) && (readQty.intValue() > 0)) {
                        RFMessage msgHeader = new RFMessage();
                        msgHeader.setMType(RFMessage.TYPE_HEADER);                
                        msgHeader.setTitleLeft(MessagesActivity.this.getString(R.string.messages_read));
                        msgHeader.setUserStatus(RFMessage.USERSTATUS_READ);
                        List<RFMessage> headerMsgList = new ArrayList<RFMessage>();
                        headerMsgList.add(msgHeader);
                        messagesMap.put("header.read", headerMsgList);
                    }
                    // Any key not starting with "header" is treated as an extension id. Its icon
                    // is loaded here, off the UI thread, so the bitmap is already in the map when
                    // rows are bound. Every message also gets its map key as parent id, which is
                    // the key applyIcon later uses to look up the icon.
                    for (Map.Entry<String, List<RFMessage>> entry : messagesMap.entrySet()) {
                        String key = entry.getKey();
                        if (!key.startsWith("header")) {
                            loadIcon(key, icons, MessagesActivity.this);
                        }
                        List<RFMessage> messageList = entry.getValue();
                        for (RFMessage msg : messageList) {
                            msg.setParentId(key);
                        }
                    }
                    
                } 

                handler.post(new Runnable() {
                    public void run() {
                        if (progressRequest) {
                            setProgressBarIndeterminateVisibility(false);
                        }
                        if (messages != null) {
                            Map<String, List<RFMessage>> messagesMap = messages.getMessagesMap();                            
                            List<RFMessage> mergedList = new ArrayList<RFMessage>();                            
                            for (Map.Entry<String, List<RFMessage>> entry : messagesMap.entrySet()) {                            
                                mergedList.addAll(entry.getValue());
                            }
                            // Orders by user status ascending, so each status group stays together
                            // and the order of groups follows the status constants. Within a group
                            // a header sorts before every content row, so it lands at the top of
                            // its group. Content rows are newest first, with equal times broken by
                            // subject in descending order. A null message or a null date compares
                            // as equal.
                            Collections.sort(mergedList, new Comparator<RFMessage>() {
                                @Override
                                public int compare(RFMessage m1, RFMessage m2) {                                
                                    if ((m1 != null) && (m2 != null)) {
                                        if (m1.getUserStatus() < m2.getUserStatus()) {
                                            return -1;
                                        } else if (m1.getUserStatus() > m2.getUserStatus()) {
                                            return 1;
                                        } else {
                                            if ((m1.getMType() == RFMessage.TYPE_HEADER) && (m2.getMType() != RFMessage.TYPE_HEADER)) {
                                                return -1;
                                            }
                                            if ((m2.getMType() == RFMessage.TYPE_HEADER) && (m1.getMType() != RFMessage.TYPE_HEADER)) {
                                                return 1;
                                            }
                                            if ((m1.getMType() == RFMessage.TYPE_HEADER) && (m2.getMType() == RFMessage.TYPE_HEADER)) {
                                                return 0;
                                            }
                                            if ((m1.getDateTime() != null) && (m2.getDateTime() != null)) {
                                                //descending
                                                int compareResult = m2.getDateTime().compareTo(m1.getDateTime());
                                                if (compareResult == 0) {
                                                    compareResult = m2.getSubject().compareTo(m1.getSubject());
                                                }                                                                                                                    
                                                return compareResult;
                                            }                                            
                                        }                                        
                                    }                                    
                                    return 0;
                                }
                            }  );

                            // The list and the empty view are shown as mutually exclusive states.
                            // A null result and an empty result both show the empty view.
                            if (mergedList.size() > 0) {
                                mRecyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                setUpRecyclerView(mergedList);
                                // Only the first message whose id matches is tagged with the
                                // trigger and opened.
                                if (msgid > 0) {
                                    RFMessage triggerMsg = null;
                                    for (RFMessage msg : mergedList) {
                                        if (msg.getMsgId() == msgid) {
                                            msg.setTrigger(trigger);
                                            triggerMsg = msg;
                                            break;
                                        }
                                    }
                                    if (triggerMsg != null) {
                                        displayMessage(triggerMsg);
                                    }
                                }                                    
                                
                            } else {
                                mRecyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);                    
                            }
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);                    
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Only content rows open the detail screen, so clicks on header rows do nothing.
     */
    private void displayMessage(RFMessage msg) {
        try {
            if ((msg != null) && (msg.getMType() == RFMessage.TYPE_CONTENT)) {        
                Intent intent = new Intent();
                intent.putExtra("rfmessage", msg);
                intent.setClass(MessagesActivity.this, MessageActivity.class);                
                startActivityForResult(intent, MESSAGE_REQUEST_CODE);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Any return from the detail screen reloads the list, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        LogHelper.d(TAG,"onActivityResult");
        if (requestCode == MessagesActivity.MESSAGE_REQUEST_CODE) {   
            loadMessages(0, "APP");                
        }
    }
    
    /**
     * The list passed in may contain headers, so only content rows contribute ids. The list
     * reloads on the UI thread after the status update call returns.
     */
    private void markAllAsREAD(List<RFMessage> msgs, Handler handler) {
        if ((msgs != null) && (msgs.size() > 0)) {
            if (progressRequest) {
                setProgressBarIndeterminateVisibility(true);
            }
            new Thread() {
                @Override
                public void run() {
                    AndroidS3Conf s3Conf = new AndroidS3Conf();
                    s3Conf.load(MessagesActivity.this.getSharedPreferences("landanix", Activity.MODE_PRIVATE));
                    final List<String> mids = new ArrayList<String>();
                    for (RFMessage msg : msgs) {
                        if (msg.getMType() == RFMessage.TYPE_CONTENT) {
                            mids.add(String.valueOf(msg.getMsgId()));
                        }
                    }
                    s3Conf.setMessagesStatus("NEMRA",  mids, RFMessage.USERSTATUS_READ, "APP", MessagesActivity.this, null);
                    handler.post(new Runnable() {
                        public void run() {
                            if (progressRequest) {
                                setProgressBarIndeterminateVisibility(false);
                            }                        
                            loadMessages(0, "APP");
                        }
                    });
                }
                
            }.start();            
        }
    }
    
    /**
     * Swiping away an unread message marks it discarded. Any other status becomes read-removed.
     */
    private void removeItem(RFMessage msg) {
        if (msg != null) {
            new Thread() {
                @Override
                public void run() {
                    AndroidS3Conf s3Conf = new AndroidS3Conf();
                    s3Conf.load(MessagesActivity.this.getSharedPreferences("landanix", Activity.MODE_PRIVATE));
                    if (msg.getUserStatus() == RFMessage.USERSTATUS_UNREAD) {
                        MessageActivity.setMessageUserStatus(s3Conf, msg, RFMessage.USERSTATUS_DISCARDED, "APP", MessagesActivity.this);
                    } else {
                        MessageActivity.setMessageUserStatus(s3Conf, msg, RFMessage.USERSTATUS_READ_REMOVED, "APP", MessagesActivity.this);
                        
                    }                    
                }
            }.start();
        }
    }
    
    public void closeUI() {
        finish();
    }
    
    /**
     * One layout serves both header rows and content rows; binding hides the views a row type does
     * not use.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        FrameLayout framelayout = null;
        TextView titleTextViewLeft = null;
        TextView titleTextViewRight = null;
        TextView subjectTextView = null;
        TextView previewTextView = null;
        TextView dateTextView = null;
        ImageView logoImageView = null;
        View separatorView = null;
        Button undoButton = null;
        
        public ContentViewHolder(ViewGroup container) {
            super(LayoutInflater.from(container.getContext())
                    .inflate(R.layout.messagerow, container, false));
            framelayout = (FrameLayout)itemView.findViewById(R.id.messages_framelayout);
            separatorView = itemView.findViewById(R.id.messages_separator);
            titleTextViewLeft = (TextView)itemView.findViewById(R.id.messages_title_text_view);
            titleTextViewRight = (TextView)itemView.findViewById(R.id.messages_markall_text_view);
            subjectTextView = (TextView)itemView.findViewById(R.id.messages_subject_text_view);
            previewTextView = (TextView)itemView.findViewById(R.id.messages_preview_text_view);
            dateTextView = (TextView)itemView.findViewById(R.id.messages_date_text_view);
            logoImageView = (ImageView)itemView.findViewById(R.id.messages_logo_image_view);
            undoButton = (Button)itemView.findViewById(R.id.messages_undo_button);
        }
    }    
    
    private void applyIcon(String parentId, ImageView iconImageView) {
        Bitmap icon = icons.get(parentId);
        if (icon != null) {
            iconImageView.setImageBitmap(icon);
        }
    }
    
    /**
     * Icons are cached per extension id, and an id already in the map is not loaded again. The
     * app's own category uses the bundled icon. Any other id needs exactly one alias and a
     * resource directory other than "BUILTIN". Both icon sources are scaled to a 48dp square.
     */
    public static void loadIcon(String extId, Map<String,Bitmap> icons, Context context) {
        if (icons.get(extId) == null) {
            AndroidS3Conf s3Conf = new AndroidS3Conf();
            if (extId.equalsIgnoreCase(s3Conf.getAppCategory())) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon72);
                int defaultSizeInPixels = TFileUIUtil.getPixelsFromDIP(48,context);
                Bitmap resizedImage = Bitmap.createScaledBitmap(bitmap, defaultSizeInPixels, defaultSizeInPixels, true);
                icons.put(extId,resizedImage);                
                
            } else {
                SharedPreferences settings = context.getSharedPreferences("landanix", Activity.MODE_PRIVATE);                   
                List<String> aliases = s3Conf.getAliasesByExtId(settings, extId);
                if ((aliases != null) && (aliases.size() == 1)) {
                    s3Conf.load(settings, aliases.get(0));                    
                    String path = s3Conf.getResourceDirectory();
                    if ((path != null) && (path.length() > 0) && (!path.equalsIgnoreCase("BUILTIN"))) {
                        String cacheDir = context.getCacheDir().getAbsolutePath();
                        // For a resource directory "d", the files looked up are cacheDir +
                        // "/private" + "d/Android/icon288.png", then icon72.png.
                        path = path + "/Android";
                        String fullpath = cacheDir + "/private" + path;
                        String iconpath72 = fullpath + "/icon72.png";
                        String iconpath288 = fullpath + "/icon288.png";
                        // The 288px icon is preferred, and the 72px one is used only when it is
                        // absent.
                        File file = new File(iconpath288);
                        if (!file.exists()) {
                            file = new File(iconpath72);
                        }        
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            int defaultSizeInPixels = TFileUIUtil.getPixelsFromDIP(48,context);
                            Bitmap resizedImage = Bitmap.createScaledBitmap(bitmap, defaultSizeInPixels, defaultSizeInPixels, true);
                            LogHelper.d(TAG,"High resolution icon scaled from: " + bitmap.getWidth() + " to " + defaultSizeInPixels);
                            icons.put(extId,resizedImage);                
                        }
                    }
                }                
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        if (item.getItemId() == android.R.id.home) {
            closeUI();
        }
        return super.onOptionsItemSelected(item);
    }    

    /**
     * Runs on every successful load, replacing the adapter with one built from the newly merged
     * list.
     */
    private void setUpRecyclerView(List<RFMessage> mergedList) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new MessageAdapter(mergedList));
        mRecyclerView.setHasFixedSize(true);
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();
    }    
    
    private void setUpItemTouchHelper() {
        // No drag directions, and only left swipes are allowed.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;
            private void init() {
                background = new ColorDrawable(Color.LTGRAY);
                xMark = ContextCompat.getDrawable(MessagesActivity.this, R.drawable.clear24dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) MessagesActivity.this.getResources().getDimension(R.dimen.clear_margin);
                initiated = true;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                MessageAdapter adapter = (MessageAdapter) recyclerView.getAdapter();                
                // When undo is on, a row already waiting for removal cannot be swiped again.
                // Header rows, recognised by a non-empty left title, can never be swiped.
                if (adapter.isUndoOn() && adapter.isPendingRemoval(position)) {
                    return 0;
                }
                RFMessage message = adapter.items.get(position);
                String titleLeft = message.getTitleLeft();
                if ((titleLeft != null) && (titleLeft.length() > 0)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }            

            Drawable background;

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                MessageAdapter adapter = (MessageAdapter)mRecyclerView.getAdapter();
                boolean undoOn =adapter.isUndoOn();
                if (undoOn) {
                    // With undo on, the row only switches to its undo state here. The actual
                    // removal happens later, in pendingRemoval's delayed runnable.
                    adapter.pendingRemoval(swipedPosition);
                } else {
                    // The message is read from the list before remove() shifts it. The status
                    // change is sent on a background thread while the row disappears at once.
                    removeItem(adapter.items.get(swipedPosition));
                    adapter.remove(swipedPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                // A position of -1 means the row is no longer bound to the adapter, so nothing is
                // drawn for it.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }
                if (!initiated) {
                    init();
                }
                // background behind the swiped part of the row
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);
                // draw x mark
                if (dX < 0) {
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = xMark.getIntrinsicWidth();
                    int intrinsicHeight = xMark.getIntrinsicWidth();
                    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - xMarkMargin;
                    // The icon is right-aligned inside the margin and centred vertically. For
                    // example, a 100px row with a 24px icon puts the icon's top 38px below the
                    // row's top.
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                    xMark.draw(c);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }    
    
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable background;
            boolean initiated;
            private void init() {
                background = new ColorDrawable(Color.LTGRAY);
                initiated = true;
            }
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }
                // The gap is filled only while the item animator runs, meaning rows are sliding
                // into the space left by a removed row.
                if (parent.getItemAnimator().isRunning()) {
                    int left = 0;
                    int right = parent.getWidth();
                    int top = 0;
                    int bottom = 0;
                    int childCount = parent.getLayoutManager().getChildCount();

                    View viewAbove = null;
                    View viewBelow = null;
                    // viewAbove ends up as the last row moving up, and viewBelow as the first row
                    // moving down. The grey band fills the gap between them, or the moving part of
                    // whichever one exists.
                    for (int i = 0; i < childCount; i++) {
                        View view = parent.getLayoutManager().getChildAt(i);
                        if (view.getTranslationY() < 0) {
                            viewAbove = view;
                        } else if (view.getTranslationY() > 0) {
                            if (viewBelow == null) {
                                viewBelow = view;
                            }
                        }
                    }
                    if ((viewAbove != null) && (viewBelow != null)) {
                        top = viewAbove.getBottom() + (int)viewAbove.getTranslationY();
                        bottom = viewBelow.getTop() + (int)viewBelow.getTranslationY();
                    } else if (viewAbove != null) {
                        top = viewAbove.getBottom() + (int)viewAbove.getTranslationY();
                        bottom = viewAbove.getBottom();
                    } else if (viewBelow != null) {
                        top = viewBelow.getTop();
                        bottom = viewBelow.getTop() + (int)viewBelow.getTranslationY();
                    }                    
                    
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }
        });
    }    

    
    /**
     * A single view type is used; onBindViewHolder tells headers from content rows by their
     * message type.
     */
    class MessageAdapter extends RecyclerView.Adapter {
        /**
         * Milliseconds a swiped row stays in its undo state before it is removed.
         */
        private static final int PENDING_REMOVAL_TIMEOUT = 2000; // 2sec
        List<RFMessage> items = null;        
        List<RFMessage> itemsPendingRemoval = null;
        boolean undoOn = false;
        /**
         * Created on the UI thread with the adapter, so delayed removals run there.
         */
        private Handler handler = new Handler(); // handler for running delayed runnables
        HashMap<RFMessage, Runnable> pendingRunnables = new HashMap<RFMessage, Runnable>();

        public MessageAdapter(List<RFMessage> mergedList) {
            this.items = mergedList;
            itemsPendingRemoval = new ArrayList<RFMessage>();
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup container, int viewType) {
            final ContentViewHolder contentViewHolder = new ContentViewHolder(container);
            contentViewHolder.framelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = contentViewHolder.getAdapterPosition();
                    final RFMessage message = items.get(position);
                    if (message != null) {
                        displayMessage(message);                        
                    }
                }
            });
            return contentViewHolder;            
        }        

        /**
         * ViewHolders are recycled between header and content rows. Each branch therefore sets the
         * visibility, height and listeners of every view it relies on.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            final RFMessage item = items.get(position);
            if (item.getMType() == RFMessage.TYPE_HEADER) {
                int headerColor = Color.argb(255, 105, 105, 105);
                contentViewHolder.titleTextViewLeft.setVisibility(View.VISIBLE);
                contentViewHolder.titleTextViewLeft.setText(item.getTitleLeft());                
                contentViewHolder.titleTextViewLeft.setTextColor(headerColor);
                contentViewHolder.titleTextViewRight.setVisibility(View.VISIBLE);
                contentViewHolder.titleTextViewRight.setText(item.getTitleRight());
                contentViewHolder.logoImageView.setVisibility(View.GONE);               
                contentViewHolder.subjectTextView.setVisibility(View.GONE);
                contentViewHolder.previewTextView.setVisibility(View.GONE);
                contentViewHolder.dateTextView.setVisibility(View.GONE);
                contentViewHolder.undoButton.setVisibility(View.GONE);
                int frameLayoutHeight = (int) getResources().getDimension(R.dimen.message_header);
                contentViewHolder.framelayout.getLayoutParams().height = frameLayoutHeight;
                contentViewHolder.separatorView.setVisibility(View.GONE);
                // Only the unread header gets the "mark all" action. It passes the whole item
                // list, and markAllAsREAD filters it down to content rows.
                if (item.getUserStatus() == RFMessage.USERSTATUS_UNREAD) {
                    contentViewHolder.titleTextViewRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LogHelper.d(TAG, "Mark all as READ");
                            markAllAsREAD(items, handler);
                        }
                    });
                }
                
            } else {
                
                int frameLayoutHeight = (int) getResources().getDimension(R.dimen.message_normal);
                contentViewHolder.framelayout.getLayoutParams().height = frameLayoutHeight;
                
                // Twelve-hour time with an AM/PM marker. The result is inserted as argument {0}
                // into the localised messages_date pattern.
                final SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy @ hh:mm a");
                final String dtPattern = getString(R.string.messages_date);
                
                // A row waiting for removal shows only the undo button on a grey background.
                if (itemsPendingRemoval.contains(item)) {
                    //show the Undo button
                    contentViewHolder.itemView.setBackgroundColor(Color.LTGRAY);
                    contentViewHolder.logoImageView.setVisibility(View.GONE);
                    contentViewHolder.titleTextViewLeft.setVisibility(View.GONE);
                    contentViewHolder.titleTextViewRight.setVisibility(View.GONE);
                    contentViewHolder.subjectTextView.setVisibility(View.GONE);
                    contentViewHolder.previewTextView.setVisibility(View.GONE);
                    contentViewHolder.dateTextView.setVisibility(View.GONE);
                    contentViewHolder.undoButton.setVisibility(View.VISIBLE);
                    contentViewHolder.undoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // user wants to undo the removal, let's cancel the pending task
                            Runnable pendingRemovalRunnable = pendingRunnables.get(item);
                            pendingRunnables.remove(item);
                            if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                            itemsPendingRemoval.remove(item);
                            notifyItemChanged(items.indexOf(item));
                        }
                    });
                } else {
                    
                    int previewUnread = Color.argb(255, 153, 153, 153);
                    int previewRead = Color.argb(255, 204, 204, 204);                    
                    int subjectRead = Color.argb(255, 153, 153, 153);
                    int subjectUnread = Color.argb(255, 51, 51, 51);
                    int dateUnread = Color.argb(255, 102, 102, 102);
                    int dateRead = Color.argb(255, 178, 178, 178);
                    
                    contentViewHolder.logoImageView.setVisibility(View.VISIBLE);
                    applyIcon(item.getParentId(), contentViewHolder.logoImageView);
                    contentViewHolder.titleTextViewLeft.setVisibility(View.GONE);
                    contentViewHolder.titleTextViewRight.setVisibility(View.GONE);
                    contentViewHolder.subjectTextView.setVisibility(View.VISIBLE);
                    contentViewHolder.subjectTextView.setText(item.getSubject());
                    contentViewHolder.previewTextView.setVisibility(View.VISIBLE);
                    contentViewHolder.previewTextView.setText(item.getBody());
                    contentViewHolder.dateTextView.setVisibility(View.VISIBLE);
                    contentViewHolder.separatorView.setVisibility(View.VISIBLE);
                    contentViewHolder.dateTextView.setText(
                            MessageFormat.format(dtPattern, sf.format(item.getDateTime())));
                    if (item.getUserStatus() == RFMessage.USERSTATUS_READ) {
                        contentViewHolder.subjectTextView.setTextColor(subjectRead);
                        contentViewHolder.previewTextView.setTextColor(previewRead);
                        contentViewHolder.dateTextView.setTextColor(dateRead);
                    } else {
                        contentViewHolder.subjectTextView.setTextColor(subjectUnread);
                        contentViewHolder.previewTextView.setTextColor(previewUnread);
                        contentViewHolder.dateTextView.setTextColor(dateUnread);
                    }
                    contentViewHolder.undoButton.setVisibility(View.GONE);
                    contentViewHolder.undoButton.setOnClickListener(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }
        
        public void addItems(RFMessage item) {
            items.add(item);
            // The new item is always the last one, so only that position is notified.
            notifyItemInserted(items.size() - 1);
        }
        
        public void setUndoOn(boolean undoOn) {
            this.undoOn = undoOn;
        }

        public boolean isUndoOn() {
            return undoOn;
        }

        public void pendingRemoval(int position) {
            final RFMessage item = items.get(position);
            if (!itemsPendingRemoval.contains(item)) {
                itemsPendingRemoval.add(item);
                // this will redraw row in "undo" state
                notifyItemChanged(position);
                // let's create, store and post a runnable to remove the item
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        remove(items.indexOf(item));
                    }
                };
                // The runnable is stored by message so the undo button can cancel it before the
                // timeout fires.
                handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
                pendingRunnables.put(item, pendingRemovalRunnable);
            }
        }

        public void remove(int position) {
            RFMessage item = items.get(position);
            // Drops the pending flag so a later bind does not show the undo state. When the last
            // row goes, the empty view replaces the list.
            if (itemsPendingRemoval.contains(item)) {
                itemsPendingRemoval.remove(item);
            }
            if (items.contains(item)) {
                items.remove(position);
                notifyItemRemoved(position);
                if ((items.size()) == 0) {                    
                    mRecyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);                    
                }
            }
        }                
        
        /**
         * Pending state is tracked by message rather than by position, so it survives index
         * shifts.
         */
        public boolean isPendingRemoval(int position) {
            RFMessage item = items.get(position);
            return itemsPendingRemoval.contains(item);
        }
    }
    
}
