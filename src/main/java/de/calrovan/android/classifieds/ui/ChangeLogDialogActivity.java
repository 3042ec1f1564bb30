/*
 * Shows a dialog-styled screen with release notes fetched by a web request each time the activity
 * starts. onCreate binds the views and registers a layout listener for the separator line. onStart
 * submits GetChangeLogRequest, whose result handler calls setChangeLog to install ChangeLogAdapter
 * and to show the update button only when some entry reports a new version. Loading-state
 * callbacks show or hide the progress indicator. Each row is bound by ViewHolder, which builds one
 * spannable text in which every change starts with a Tag drawable label followed by its
 * description.
 */
package de.calrovan.android.classifieds.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.LineHeightSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.ChangeLog;
import de.calrovan.android.classifieds.model.ChangeLogEntry;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetChangeLogRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.VisibilityTogglingLoadingStateListener;

import java.util.List;

/**
 * The activity serves as the loading-state listener passed to the change log request and as the
 * click listener for both buttons, so onClick and onLoadingStateChanged are reached through those
 * registrations.
 */
public class ChangeLogDialogActivity extends TrackingActivity implements OnLoadingStateChangeListener, View.OnClickListener
  {
    private ContentLoadingProgressBar loadingIndicator;

    private RecyclerView recyclerView;

    private View lineView;

    private TextView titleView;

    /**
     * Set only for the duration of one onGlobalLayout check and cleared at its end, so any nested
     * call made while lineView's visibility is being changed returns without checking again.
     */
    private boolean checkingLayout;

    private View updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelog_dialog);
        titleView = (TextView) findViewById(R.id.changeLogDialog_title);
        loadingIndicator = (ContentLoadingProgressBar) findViewById(R.id.changeLogDialog_loadingIndicator);
        recyclerView = (RecyclerView) findViewById(R.id.changeLogDialog_recyclerView);
        lineView = findViewById(R.id.changeLogDialog_lineView);
        updateButton = findViewById(R.id.changeLogDialog_button_update);
        // Both buttons share this listener; onClick tells them apart by view id.
        updateButton.setOnClickListener(this);
        findViewById(R.id.changeLogDialog_button_close).setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Show the separator line only while the list can still be scrolled down.
        final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout()
            {
              if(!checkingLayout)
                {
                  checkingLayout = true;
                  // Evaluated on every global layout pass, including the one after setChangeLog
                  // installs the adapter; a log short enough to fit entirely cannot scroll down,
                  // so this returns false and the line is removed with GONE.
                  if(recyclerView.canScrollVertically(1))
                    {
                      lineView.setVisibility(View.VISIBLE);
                    }
                  else
                    {
                      lineView.setVisibility(View.GONE);
                    }
                  checkingLayout = false;
                }
            }
        });

        // setTitle leads to onTitleChanged, which writes into titleView, so titleView must already
        // be assigned above.
        setTitle(R.string.changeLogDialog_title);
      }

    @Override
    protected void onStart()
      {
        super.onStart();
        // Runs on every start, so coming back to the screen requests the log again and replaces
        // the adapter with the fresh result.
        loadChangeLog();
      }
    
    @Override
    protected void onTitleChanged(CharSequence title, int color)
      {
        super.onTitleChanged(title, color);
        titleView.setText(title);
      }

    private final void loadChangeLog()
      {
        final GetChangeLogRequest changeLogRequest = new GetChangeLogRequest();
        // The result handler only forwards the change log to setChangeLog; the activity receives
        // loading-state changes, and the third argument is built from recyclerView.
        changeLogRequest.submit(new DefaultRequestResultHandler<ChangeLog>(this) {
          @Override
          public void handleResult(ChangeLog changeLog)
            {
              setChangeLog(changeLog);
            }
        }, this, VisibilityTogglingLoadingStateListener.invisibleWhileLoading(recyclerView));
      }

    @Override
    public void onClick(View view)
      {
        switch(view.getId())
          {
            case R.id.changeLogDialog_button_close:
              finish();
              break;
            case R.id.changeLogDialog_button_update:
              // The update button is only visible after setChangeLog found an entry marked as a
              // new version.
              Application.startMarketPage();
              break;
          }
      }

    private final void setChangeLog(ChangeLog changeLog)
      {
        // The adapter keeps a reference to the entry list, and its size becomes the item count.
        recyclerView.setAdapter(new ChangeLogAdapter(changeLog.getEntries()));
        boolean haveNewVersion = false;
        // ChangeLog is iterated directly; the loop stops at the first entry flagged as a new
        // version, so one such entry is enough to show the button.
        for(ChangeLogEntry entry : changeLog)
          {
            if(entry.isNewVersion())
              {
                haveNewVersion = true;
                break;
              }
          }
        updateButton.setVisibility(haveNewVersion ? View.VISIBLE : View.GONE);
      }

    @Override
    public void onLoadingStateChanged(LoadingState loadingState)
      {
        if(loadingState.isLoading())
          {
            // ContentLoadingProgressBar show and hide apply minimum delay and display times, so a
            // very short load may never show the indicator.
            loadingIndicator.show();
          }
        else
          {
            loadingIndicator.hide();
          }
      }

    private static class ChangeLogAdapter extends RecyclerView.Adapter<ViewHolder>
      {
        final List<ChangeLogEntry> entries;

        /**
         * Constructor.
         * 
         * @param entries
         */
        private ChangeLogAdapter(List<ChangeLogEntry> entries)
          {
            this.entries = entries;
          }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
          {
            // attachToRoot is false because RecyclerView attaches the returned item view itself.
            final View versionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.changelog_dialog_version, parent, false);
            return new ViewHolder(versionView);
          }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
          {
            // Every bind rebuilds the whole spannable text for the entry, so recycled holders
            // never keep the previous entry's changes.
            holder.setEntry(entries.get(position));
          }

        @Override
        public int getItemCount()
          {
            return entries.size();
          }
      }

    private static class ViewHolder extends RecyclerView.ViewHolder
      {
        private final TextView versionText;

        private final TextView dateText;

        private final TextView bulletsText;

        /**
         * Constructor.
         * 
         * @param itemView
         */
        public ViewHolder(View itemView)
          {
            super(itemView);
            versionText = (TextView) itemView.findViewById(R.id.changeLogDialog_text_version);
            dateText = (TextView) itemView.findViewById(R.id.changeLogDialog_text_date);
            bulletsText = (TextView) itemView.findViewById(R.id.changeLogDialog_text_bullets);
          }

        void setEntry(ChangeLogEntry entry)
          {
            final Resources res = itemView.getContext().getResources();
            final int primaryColor = res.getColor(R.color.changelogChipPrimary);
            final int gray = res.getColor(R.color.changelogChipRemoved);

            versionText.setText(res.getString(R.string.changeLogDialog_text_version, entry.getVersionName()));
            dateText.setText(entry.getReleaseDate().getFormattedDate());

            final SpannableStringBuilder sb = new SpannableStringBuilder();
            for(ChangeLogEntry.ChangeLogChange change : entry.getChanges())
              {
                // NEW gets a filled label with white text; IMPROVED and FIXED get an outlined
                // label in the primary color; REMOVED gets an outlined gray label.
                Tag tag = null;
                switch(change.getType())
                  {
                    case NEW:
                      tag = new Tag(res.getString(R.string.changeLogDialog_tag_new), Color.WHITE, primaryColor, true);
                      break;
                    case IMPROVED:
                      tag = new Tag(res.getString(R.string.changeLogDialog_tag_improved), primaryColor, primaryColor, false);
                      break;
                    case FIXED:
                      tag = new Tag(res.getString(R.string.changeLogDialog_tag_fixed), primaryColor, primaryColor, false);
                      break;
                    case REMOVED:
                      tag = new Tag(res.getString(R.string.changeLogDialog_tag_removed), gray, gray, false);
                      break;
                  }
                // A single space is appended as the placeholder character that the ImageSpan
                // replaces with the tag drawable.
                int lengthBefore = sb.length();
                sb.append(" ");
                int lengthAfter = sb.length();
                // Bounds are set to the intrinsic size before the span is created, since ImageSpan
                // sizes and places the image from the drawable's bounds; a label whose text
                // measures 60 wide gets 80 by 46.
                tag.setBounds(0, 0, tag.getIntrinsicWidth(), tag.getIntrinsicHeight());
                sb.setSpan(new ImageSpan(tag, ImageSpan.ALIGN_BASELINE), lengthBefore, lengthAfter, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // This second span covers the separating space and the description, and
                // chooseHeight adds 3 to the descent of those lines, leaving extra space below the
                // description text.
                lengthBefore = sb.length();
                sb.append(" ");
                sb.append(change.getDescription());
                lengthAfter = sb.length();
                sb.setSpan(new LineHeightSpan() {
                  @Override
                  public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm)
                    {
                      fm.descent += 3;
                    }
                }, lengthBefore, lengthAfter, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The newline starts the next change's label on its own line; the last change is
                // followed by a newline as well.
                sb.append("\n");
              }
            bulletsText.setText(sb);
          }
      }

    private static class Tag extends Drawable
      {
        /**
         * Horizontal and vertical padding around the label text; each side gets one of these,
         * hence the doubled values added to the text size.
         */
        private static final float BORDER_SIDE = 10f;

        private static final float BORDER_SIDE_TWICE = BORDER_SIDE * 2;

        private static final float BORDER_TOP = 7f;

        private static final float BORDER_TOP_TWICE = BORDER_TOP * 2;

        private final Paint rectPaint;

        private final Paint textPaint;

        private final String text;

        private final float textWidth;

        private final float textHeight;

        private final float rectWidth;

        private final float rectHeight;

        /**
         * Constructor.
         * 
         * @param text
         * @param textColor
         * @param rectColor
         * @param fillRect
         */
        public Tag(String text, int textColor, int rectColor, boolean fillRect)
          {
            this.text = text;

            rectPaint = new Paint();
            rectPaint.setColor(rectColor);
            if(fillRect)
              {
                rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
              }
            else
              {
                rectPaint.setStyle(Paint.Style.STROKE);
              }
            // The 2 pixel stroke draws the outline for outlined labels and thickens the edge of
            // filled ones.
            rectPaint.setStrokeWidth(2f);

            textPaint = new Paint();
            textPaint.setColor(textColor);
            textPaint.setTextSize(32f);
            textPaint.setTextAlign(Paint.Align.CENTER);

            textWidth = textPaint.measureText(text);
            // The height is taken from the text size of 32 rather than from measured font metrics,
            // so rectHeight is always 32 + 14 = 46 whatever the text.
            textHeight = textPaint.getTextSize();

            rectWidth = textWidth + BORDER_SIDE_TWICE;
            rectHeight = textHeight + BORDER_TOP_TWICE;
          }

        @Override
        public void setAlpha(int alpha)
          {
          }

        @Override
        public void setColorFilter(ColorFilter cf)
          {
          }

        @Override
        public int getOpacity()
          {
            return 0;
          }

        @Override
        public int getIntrinsicHeight()
          {
            return Math.round(rectHeight);
          }

        @Override
        public int getIntrinsicWidth()
          {
            return Math.round(rectWidth);
          }

        @Override
        public void draw(Canvas canvas)
          {
            // The rectangle is shifted by 1 to the right and 8 down; for a 60 wide text it spans x
            // 1 to 81 and y 8 to 54. The text is center-aligned at x = 30 + 10 + 1 = 41, the
            // middle of that rectangle, with its baseline at y = 32 + 7 + 2 = 41.
            RectF rectf = new RectF(1f, 8f, Math.round(rectWidth + 1), Math.round(rectHeight + 8f));
            canvas.drawRoundRect(rectf, 5f, 5f, rectPaint);
            canvas.drawText(text, Math.round(textWidth / 2f + BORDER_SIDE + 1), Math.round(textHeight + BORDER_TOP + 2), textPaint);
          }
      }
  }
