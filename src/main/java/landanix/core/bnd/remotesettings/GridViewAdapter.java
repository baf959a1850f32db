/*
 * Grid adapter that shows each RemoteSetting as a cell with an icon and a name label. getView
 * builds the label as a SpannableStringBuilder and hands it, with the ImageView, to applyIcon. It
 * prefers the 288 icon, which is scaled, over the 72 icon. applyIcon picks the bitmap, may gray it
 * out, may prepend a sync-mode icon to the label and may overlay manage and lock badges. These
 * choices follow the setting's state, the app's online state and the AndroidS3Conf given through
 * setS3Conf. A missing path or file, or an image that fails to decode, shows the blank icon.
 */
package landanix.core.bnd.remotesettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import landanix.core.bnd.R;
import landanix.core.bnd.client.filechooser.TFileUIUtil;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class GridViewAdapter extends BaseAdapter {

	private static final String TAG=GridViewAdapter.class.getName();

	/**
	 * The Context given to the constructor; used for inflating cells and loading resources and
	 * colors.
	 */
	private Context mContext=null;
	private AndroidS3Conf s3Conf=null;
	
	/**
	 * Starts empty and setItems never replaces it with null, so getCount, getItem and getView use
	 * it without a null check.
	 */
	private List<RemoteSetting> items=null;
	/**
	 * Created here and handed out through getSorter; nothing in this class applies it to items.
	 */
	private RemoteSettingComparator sorter=null;
	
	public GridViewAdapter(Context c){
		mContext=c;
		items=new ArrayList<>();
		sorter=new RemoteSettingComparator();
	}
	
	public AndroidS3Conf getS3Conf() {
		return s3Conf;
	}

	public void setS3Conf(AndroidS3Conf s3Conf) {
		this.s3Conf=s3Conf;
	}
	
	public RemoteSettingComparator getSorter(){
		return sorter;
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes to that list show in the grid once
	 * the adapter is refreshed.
	 */
	public void setItems(List<RemoteSetting> items) {
		if( items!=null ){ this.items=items; }
	}

	public List<RemoteSetting> getItems() {
		return items;
	}

	/**
	 * Compares alias with getName and returns the first match; a null or empty alias, or no match,
	 * gives null.
	 */
	public RemoteSetting getItemByAlias(String alias) {
		
		if( alias==null || alias.length()==0 ) return null;
		
		if( items==null ) return null;
		
		for( RemoteSetting rs: items ) {
			if( rs.getName().equals(alias) ) {
				return rs;
			}
		}
		
		return null;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs do not follow an item across setItems or
		// reordering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RemoteSetting data=items.get(position);

		if(convertView==null){
			// Inflates only when no recycled cell is offered; a recycled cell keeps its views and
			// gets new text and image below.
			convertView=LayoutInflater.from(mContext).inflate(R.layout.cell_gridview, null);
		}

		// ICON TEXT
		TextView tv=(TextView)convertView.findViewById( R.id.cell_icon_text );
		SpannableStringBuilder span=new SpannableStringBuilder( data.getName() );
		tv.setTextColor( mContext.getResources().getColor( R.color.bnd_font ) );

		// ICON IMAGE
		ImageView iv=(ImageView)convertView.findViewById( R.id.cell_icon_image );
		String icon288Location=data.getIcon288LocalLocation();

		// A null 288 location falls back to the 72 icon at normal resolution. A non-null 288
		// location is used even when its file is missing, and that case shows the blank icon.
		if( icon288Location==null ) {
			String icon72Location=data.getIcon72LocalLocation();
			applyIcon( icon72Location,iv,mContext,data,s3Conf,false,span );
		}
		else{
			applyIcon( icon288Location,iv,mContext,data,s3Conf, true, span );
		}

		// Set after applyIcon because drawSyncMode may already have inserted the sync icon and
		// padding into span.
		tv.setText( span,TextView.BufferType.SPANNABLE );

		return convertView;
	}

	/**
	 * Same as the span version with span set to null, so drawSyncMode adds no icon to any label.
	 */
	public static void applyIcon( String iconLocationLocal, ImageView iv, Context mContext, RemoteSetting rs, AndroidS3Conf s3Conf, boolean highResolution ) {
		applyIcon( iconLocationLocal,iv,mContext,rs,s3Conf,highResolution,null );
	}

	// SpannableStringBuilder is needed for text and icon positioning
	public static void applyIcon( String iconLocationLocal, ImageView iv, Context mContext, RemoteSetting rs, AndroidS3Conf s3Conf, boolean highResolution, SpannableStringBuilder span ) {
		if( iv==null ) return;

		// A null or empty location shows the blank icon and leaves span unchanged.
		if( iconLocationLocal==null || iconLocationLocal.length()==0 ) {
			iv.setImageResource( R.drawable.blankicon72 );
			return;
		}

		// Manage overlays are hidden only when the configuration value equals "false", ignoring
		// case; a null configuration or null value keeps them.
		boolean hideManageIcons=false;
		if( s3Conf!=null && s3Conf.getSyncManageIconsOverall()!=null ) {
			if( s3Conf.getSyncManageIconsOverall().equalsIgnoreCase( "false" ) ) {
				hideManageIcons=true;
			}
		}

		// "BUILTIN", in any case, uses the bundled icon72 with no scaling, graying or badges, but
		// still marks the label with the cloud or sync icon.
		if( iconLocationLocal.equalsIgnoreCase( "BUILTIN" ) ) {
			Bitmap bmp=BitmapFactory.decodeResource( mContext.getResources(),R.drawable.icon72 );

			if( rs.isOnline() ) {
				drawSyncMode( R.drawable.cloud18,rs,span,mContext,s3Conf );
			}
			else{
				drawSyncMode( R.drawable.sync18,rs,span,mContext,s3Conf );
			}

			iv.setImageBitmap( bmp );
			return;
		}

		File f=new File( iconLocationLocal );

		if( f.exists() ) {
			Bitmap bmp=BitmapFactory.decodeFile( f.getAbsolutePath() );

			if( highResolution && bmp!=null ) {
				// The decoded image is scaled to a square whose side is what getPixelsFromDIP
				// returns for 72.
				int dpPixels=TFileUIUtil.getPixelsFromDIP( 72,mContext );

				LogHelper.d( TAG,"High resolution icon scaled from: "+bmp.getWidth()+" to "+dpPixels );

				bmp=Bitmap.createScaledBitmap( bmp,dpPixels,dpPixels,true );
			}

			// This uid always shows the bundled myfiles72 image, which replaces the file's bitmap
			// after any scaling.
			if( rs!=null && "o1.p2".equalsIgnoreCase( rs.getUid() ) ){
				bmp=BitmapFactory.decodeResource( mContext.getResources(),R.drawable.myfiles72 );
			}

			if( bmp!=null ) {
				if( rs!=null ) {

					// The icon is grayed when the setting is cached, or when it is not installed
					// while Conf.isAppOnline reports the app offline.
					if( rs.isCached() || ( rs.isInstalled()==false && Conf.isAppOnline( s3Conf,mContext )==false ) ) {
						bmp=TFileUIUtil.toGrayscale( bmp );
					}

					// In this branch only installed settings get the sync-mode label icon.
					if( rs.isInstalled() ) {
						if( rs.isOnline() ) {
							drawSyncMode( R.drawable.cloud18,rs,span,mContext,s3Conf );
						}
						else{
							drawSyncMode( R.drawable.sync18,rs,span,mContext,s3Conf );
						}
					}

					if( rs.isOverlayIcons() ){

						// With overlays on, the bitmap returned by drawManage becomes the base for
						// the lock badge below.
						if( RemoteSettingFilter.isManageSupport( rs ) && hideManageIcons==false ) {
							bmp=TFileUIUtil.drawManage( R.drawable.admin,bmp,iv,mContext,!highResolution );
						}

						// The checks run in this order and the first match wins. A public setting
						// shows the plain bitmap. Private secure, public secure and authenticated,
						// and public secure settings each get their own badge through drawBadge,
						// which is given the ImageView.
						if( RemoteSettingFilter.isPublic( rs ) ) {
							iv.setImageBitmap( bmp );
						}
						else if( RemoteSettingFilter.isPrivateSecure( rs ) ) {
							TFileUIUtil.drawBadge( R.drawable.greenlockkey,bmp,iv,mContext,!highResolution );
						}
						else if( RemoteSettingFilter.isPublicSecureAndAuthenticated( rs ) ) {
							TFileUIUtil.drawBadge( R.drawable.greenunlock,bmp,iv,mContext,!highResolution );
						}
						else if( RemoteSettingFilter.isPublicSecure( rs ) ) {
							TFileUIUtil.drawBadge( R.drawable.redlock,bmp,iv,mContext,!highResolution );
						}
						else{
							iv.setImageBitmap( bmp );
						}
					}
					else{
						// Without overlays only the manage mark is drawn, through drawManage with
						// the ImageView passed in; its returned bitmap is not used here.
						if( RemoteSettingFilter.isManageSupport( rs ) && hideManageIcons==false ) {
							TFileUIUtil.drawManage( R.drawable.admin,bmp,iv,mContext,!highResolution );
						}
						else{
							iv.setImageBitmap( bmp );
						}
					}
				}
				else{
					iv.setImageBitmap( bmp );
				}
			}
			else{
				iv.setImageResource( R.drawable.blankicon72 );
			}
		}
		else{
			iv.setImageResource( R.drawable.blankicon72 );
		}

	}

	// Prepends a sync mode icon span to the label text
	private static void drawSyncMode( int resourceId,RemoteSetting rs,SpannableStringBuilder span,Context mContext,AndroidS3Conf s3Conf ) {
		if( span==null ) return;

		// Two spaces go in at the start; the image span below covers the first one, and the second
		// separates the icon from the name.
		span.insert( 0,"  " );

		// Names shorter than 17 characters also get two trailing spaces, e.g. "Docs" becomes "
		// Docs  ", while a 20-character name gets only the leading pair.
		if( rs.getName().length()<17 ) {
			span.append( "  " );
		}

		Bitmap bmp=BitmapFactory.decodeResource( mContext.getResources(),resourceId );

		// While the app is offline the cloud and sync icons are swapped for their offline images,
		// and any other resource is passed through toWhite.
		if( Conf.isAppOnline( s3Conf,mContext )==false ) {
			if( resourceId==R.drawable.cloud18 ) {
				bmp=BitmapFactory.decodeResource( mContext.getResources(),R.drawable.cloud_offline18 );
			}
			else if( resourceId==R.drawable.sync18 ) {
				bmp=BitmapFactory.decodeResource( mContext.getResources(),R.drawable.sync_offline18 );
			}
			else{
				bmp=TFileUIUtil.toWhite(bmp);
			}
		}

		// SPAN_INCLUSIVE_INCLUSIVE makes text inserted later at either edge of the span become
		// part of it.
		span.setSpan( new ImageSpan( mContext,bmp ),0,1,Spannable.SPAN_INCLUSIVE_INCLUSIVE );
	}
}
