/*
 * Backs a list view of media rows for one of four item kinds, picked by the type code: 1 is video,
 * 2 is photo, 3 is document and any other value is audio. The constructor and addItems keep items
 * and the parallel ids list in step, and addItems uses ids to refuse items already held. getView
 * inflates one layout per kind, caches its child views in a ViewHolder, and binds the item's text,
 * poster and click handlers. It then tints the row by whether its file key is in
 * MainApplication.selectedIds. Photo and document rows can start DownloadService, and audio rows
 * may ask FileSize for a missing size and redraw the list once it arrives.
 */
package ua.in.neural;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ua.in.neural.models.Audio;
import ua.in.neural.models.Doc;
import ua.in.neural.models.Photo;
import ua.in.neural.models.Video;

public class MainAdapter extends BaseAdapter {
    /**
     * This is the very list passed to the constructor, not a copy, so addItems also grows the
     * caller's list.
     */
    public List<Object> items;

    /**
     * Used to inflate rows, start DownloadService and reach the hosting activity for popup menus.
     */
    private Context context;
    private FileSize fileSize;
    private Picasso picasso;
    // item ids already in the list, used to skip duplicates in addItems
    private List<String> ids;
    /**
     * The kind code is fixed for the adapter's life, and every element of items must be the class
     * it names, or the casts throw ClassCastException.
     */
    private int type;

    public MainAdapter(int type, List<Object> items, Context context){
        // Strips nulls from the caller's list in place before it is kept.
        items.removeAll(Collections.singleton(null));
        ids = new ArrayList<>();
        this.type = type;
        this.context = context;
        this.items = items;
        picasso = Picasso.with(context);
        fileSize = new FileSize();
        // Records every item's id, duplicates included, so addItems can skip items already shown.
        for (int i = 0; i < items.size(); i++) {
            Object object = items.get(i);
            if(object != null)
                switch (type)
            {
                case 1:
                    Video video = (Video) object;
                    ids.add(video.getItemId());
                    break;
                case 2:
                    Photo photo = (Photo) object;
                    ids.add(photo.getItemId());
                    break;
                case 3:
                    Doc doc = (Doc) object;
                    ids.add(doc.getItemId());
                    break;
                default:
                    Audio audio = (Audio) object;
                    ids.add(audio.getItemId());
                    break;
            }
        }
        Log.e("selectedItemsAdapter", "start");
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every position reports id 0, so the id gives no per-row identity.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Log.e("selectedItemsAdapter", "getView");
        View view = convertView;
        // Only a freshly inflated row gets text colours from MainApplication.isBlack, and a
        // recycled row keeps the colours it was given when created.
        if (view == null) {
            int layout;
            // Photo and document rows share the doc layout and the same holder fields.
            switch (type) {
                case 1:
                    layout = R.layout.video;
                    break;
                case 2:
                case 3:
                    layout = R.layout.doc;
                    break;
                default:
                    layout = R.layout.audio;
                    break;
            }
            view = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new ViewHolder();
            switch (type) {
                case 1:
                    holder.video_decs = (TextView) view.findViewById(R.id.video_decs);
                    holder.video_title = (TextView) view.findViewById(R.id.video_title);
                    holder.video_poster = (ImageView) view.findViewById(R.id.video_poster);
                    holder.video_popup_menu = (ImageView) view.findViewById(R.id.popup_menu);
                    holder.videoView = view.findViewById(R.id.view);
                    if(MainApplication.isBlack) {
                        holder.video_decs.setTextColor(Color.WHITE);
                        holder.video_title.setTextColor(Color.WHITE);
                    } else {
                        holder.video_decs.setTextColor(Color.BLACK);
                        holder.video_title.setTextColor(Color.BLACK);
                    }
                    break;
                case 2:
                case 3:
                    holder.doc_title = (TextView) view.findViewById(R.id.doc_title);
                    holder.doc_poster = (ImageView) view.findViewById(R.id.doc_prev);
                    holder.doc_desc = (TextView) view.findViewById(R.id.doc_other);
                    holder.doc_ext = (TextView) view.findViewById(R.id.doc_ext);
                    holder.doc_download = (ImageView) view.findViewById(R.id.icon);
                    holder.doc_progress = (ProgressBar) view.findViewById(R.id.progressBar);
                    holder.docView = view.findViewById(R.id.view);
                    if(MainApplication.isBlack) {
                        holder.doc_title.setTextColor(Color.WHITE);
                        holder.doc_desc.setTextColor(Color.WHITE);
                    } else {
                        holder.doc_title.setTextColor(Color.BLACK);
                        holder.doc_desc.setTextColor(Color.BLACK);
                    }
                    break;
                default:
                    holder.audio_title = (TextView) view.findViewById(R.id.audio_title);
                    holder.audio_artist = (TextView) view.findViewById(R.id.audio_artist);
                    holder.audioView = view.findViewById(R.id.view);
                    holder.music_popup_menu = (ImageView) view.findViewById(R.id.popup_menu);
                    if(MainApplication.isBlack) {
                        holder.audio_title.setTextColor(Color.WHITE);
                        holder.audio_artist.setTextColor(Color.WHITE);
                    }else {
                        holder.audio_title.setTextColor(Color.BLACK);
                        holder.audio_artist.setTextColor(Color.BLACK);
                    }
            }
            // The holder rides on the view's tag, so a recycled convertView skips the findViewById
            // lookups. Because type never changes, the holder found there was built for the same
            // layout.
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        Object object = items.get(position);
        // The key has the form kind + ownerId + "_" + id, so owner 5 and id 12 give "video5_12".
        // It is matched against MainApplication.selectedIds below.
        String fileID = null;
        switch (type) {
            case 1:
                // A null description is compared as the empty one, so the row's text, poster and
                // menu are always set for this video.
                try {
                // Any NullPointerException in this block is swallowed, leaving the row partly
                // bound. fileID is set first, so the selection tint still applies if the exception
                // comes later.
                final Video video = (Video) object;
                fileID = "video" + video.getOwnerId() + "_" + video.getId();
                holder.video_title.setText(video.getTitle());
                // Sizes under 5 show the description alone. Otherwise the formatted size leads, as
                // "size | desc", and an empty description leaves just the size.
                if (5 > video.getSize())
                    holder.video_decs.setText(video.getDesc());
                else {
                    if ("".equals(video.getDesc())) {
                        holder.video_decs.setText(Help.formatFileSize(video.getSize()));
                    } else {
                        holder.video_decs.setText(Help.formatFileSize(video.getSize())
                                + " | " + video.getDesc());
                    }

                }
                picasso.load(video.getPhoto()).into(holder.video_poster);
                // Only a MainActivity host opens the menu; in any other context the tap does
                // nothing.
                holder.video_popup_menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(context instanceof MainActivity)
                            ((MainActivity)context).openPopupMenu(type, video, v);
                    }
                });
                } catch (NullPointerException ignored) {
                }
                break;
            case 2:
                final Photo photo = (Photo) object;
                fileID = "photo" + photo.getOwnerId() + "_" + photo.getId();
                holder.doc_progress.setVisibility(View.GONE);
                // The size text is set only above 13; otherwise doc_desc is cleared.
                if (photo.getSize() > 13) {
                    holder.doc_desc.setText(Help.formatFileSize(photo.getSize()));
                } else
                    holder.doc_desc.setText("");
                holder.doc_poster.setVisibility(View.VISIBLE);
                // The row shows getPoster, while the download below uses getPhoto.
                picasso.load(photo.getPoster()).into(holder.doc_poster);
                holder.doc_title.setText(photo.getTitle());
                // Tapping download passes DownloadService the same kind+owner+id key as its name,
                // the URL from getPhoto, and type 2. The icon switches to ic_sd at once, without
                // waiting for the service.
                holder.doc_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dIntent = new Intent(context, DownloadService.class);
                        dIntent.putExtra("name", "photo" + photo.getOwnerId() + "_" + photo.getId());
                        dIntent.putExtra("id", photo.getId());
                        dIntent.putExtra("url", photo.getPhoto());
                        dIntent.putExtra("type", 2);
                        dIntent.putExtra("itemId", photo.getItemId());
                        dIntent.putExtra("owner_id", photo.getOwnerId());
                        context.startService(dIntent);
                        holder.doc_download.setImageResource(R.drawable.ic_sd);
                    }
                });
                break;
            case 3:
                final Doc doc = (Doc) object;
                fileID = "doc" + doc.getOwnerId() + "_" + doc.getId();
                holder.doc_title.setText(doc.getTitle());
                holder.doc_ext.setText(doc.getExt());
                // An ext of pdf, for example, gives "pdf | " followed by the formatted size.
                holder.doc_desc.setText(doc.getExt() + " | "
                        + Help.formatFileSize(doc.getSize()));
                // Only documents flagged as photos get a preview; the others hide the poster view.
                if (doc.isPhoto()) {
                    holder.doc_poster.setVisibility(View.VISIBLE);
                    picasso.load(doc.getPhoto()).into(holder.doc_poster);
                } else
                    holder.doc_poster.setVisibility(View.GONE);
                holder.doc_progress.setVisibility(View.GONE);
                // Unlike photos, no url extra is sent: the service gets the title as name, plus
                // id, item id, owner and type 3.
                holder.doc_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dIntent = new Intent(context, DownloadService.class);
                        dIntent.putExtra("name", doc.getTitle());
                        dIntent.putExtra("id", doc.getId());
                        dIntent.putExtra("type", 3);
                        dIntent.putExtra("itemId", doc.getItemId());
                        dIntent.putExtra("owner_id", doc.getOwnerId());
                        context.startService(dIntent);
                        holder.doc_download.setImageResource(R.drawable.ic_sd);
                    }
                });
                break;
            default:
                final Audio music = (Audio) object;
                fileID = "audio" + music.getOwnerId() + "_" + music.getId();
                // Duration is in seconds; e.g. 185 s formats as 03:05. With mm:ss, hours wrap, so
                // 3725 s shows 02:05.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dur = simpleDateFormat.format(new Date(music.getDuration() * 1000));
                holder.audio_title.setText(music.getTitle());
                holder.audio_artist.setText(dur + " | " + music.getArtist());
                // With bitrate lookup on, a size cached in MainApplication.sizes overrides the
                // item's own and is written back into the Audio object.
                if (MainApplication.getBitRate && MainApplication.getSize(music.getItemId()) != null)
                    music.setSize(MainApplication.getSize(music.getItemId()).size);
                final int size = music.getSize();
                // Above 13 the row reads "dur | size | N kbps | artist". At 13 or less the size
                // counts as unknown, so the row keeps only duration and artist. With bitrate
                // lookup on, FileSize is then asked to fetch it, and its callback redraws the
                // whole list so this row is bound again.
                if (size > 13)
                    holder.audio_artist.setText(dur + " | " + Help.formatFileSize
                            (size) + " | " + Help.bitrate(music.getDuration(), size)
                            + " kbps | " + music.getArtist());
                else if (MainApplication.getBitRate)
                    fileSize.displaySize(music.getUri(), music.getItemId(), new FileSize.OnLoadingSize() {
                        @Override
                        public void onResult() {
                            notifyDataSetChanged();
                        }
                    });
                // The popup is routed to whichever of MainActivity, MediaActivity or
                // PlayerActivity hosts the list; other hosts ignore the tap.
                holder.music_popup_menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(context instanceof MainActivity)
                            ((MainActivity)context).openPopupMenu(type, music, v);
                        else if(context instanceof MediaActivity)
                            ((MediaActivity)context).openPopupMenu(type, music, v);
                        else if(context instanceof PlayerActivity)
                            ((PlayerActivity)context).openPopupMenu(type, music, v);
                    }
                });
        }

        // fileID is null only when the video block threw before assigning it. In that case the
        // background stays as the recycled view had it.
        if(fileID != null) {
            boolean isSelected = MainApplication.selectedIds.contains(fileID);
            Log.e("selectedItems", String.valueOf(MainApplication.selectedIds));
            Log.e("selectedItems", isSelected + ", " + fileID);
            int resColor = 0;

            // Unselected rows get icons under the dark theme and white_icons otherwise, and
            // selected rows get secondary_text.
            if (!isSelected) {
                if (MainApplication.isBlack)
                    resColor = R.color.icons;
                else
                    resColor = R.color.white_icons;
            } else
                resColor = R.color.secondary_text;


            // Photo and document rows both tint docView.
            switch (type) {
                case 1:
                    holder.videoView.setBackgroundResource(resColor);
                    break;
                case 2:
                    holder.docView.setBackgroundResource(resColor);
                    break;
                case 3:
                    holder.docView.setBackgroundResource(resColor);
                    break;
                default:
                    holder.audioView.setBackgroundResource(resColor);
                    break;
            }
        }
        Log.e("selectedItemsAdapter", "set View");

        return view;
    }

    public void addItems(List<Object> items) {
        // Like the constructor, this strips nulls from the passed list in place.
        items.removeAll(Collections.singleton(null));
        for (int i = 0; i < items.size(); i++) {
            Object object = items.get(i);
            String id = "";
            switch (type) {
                case 1:
                    Video video = (Video) object;
                    id = video.getItemId();
                    break;
                case 2:
                    Photo photo = (Photo) object;
                    id = photo.getItemId();
                    break;
                case 3:
                    Doc doc = (Doc) object;
                    id = doc.getItemId();
                    break;
                default:
                    Audio audio = (Audio) object;
                    id = audio.getItemId();
                    break;
            }
            // ids grows inside the loop, so repeats within one batch are dropped too. With ids [a]
            // and batch [a, b, b], only one b is appended.
            if(!ids.contains(id)) {
                ids.add(id);
                this.items.add(object);
            }
        }
        // The list is redrawn even when nothing was added.
        notifyDataSetChanged();
    }

    /**
     * One holder class serves all layouts. Only the fields for the adapter's type are filled, and
     * the rest stay null.
     */
    static class ViewHolder {
        TextView audio_title, audio_artist;
        TextView video_title, video_decs;
        ImageView video_poster, doc_poster, video_popup_menu, music_popup_menu;
        TextView doc_title, doc_desc, doc_ext;
        ProgressBar doc_progress;
        ImageView doc_download;
        View audioView, videoView, docView;
    }

}
