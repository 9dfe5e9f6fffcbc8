/*
 * Runs a text search over a list of books on a background thread and streams each hit into the
 * calling SearchActivity's result list. StartSearch first loads any missing page numbers to total
 * the pages. It then compiles one regex from the query and reads each listed page, or only the
 * requested one, splitting it into lines and sentences. Each match becomes a SearchResultClass
 * with a highlighted, trimmed excerpt. View and list changes are posted to the UI thread, progress
 * goes through publishProgress, and the activity's ResList and ListAdapter are the shared state.
 */
package com.priterex.booklib;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Search class
public class SearchClass extends AsyncTask<String,String,Long>
{
    //Search Result Class
    class SearchResultClass
    {
        /**
         * One hit: the book, page and page title it came from, plus ResLine, which PrepareResLine
         * turns into an HTML excerpt.
         */
        BookInfoClass BookInfo;	//Book info
        String PageNo;	//Page No
        String ResLine;	//Result line
        String ResTitle;	//Page Title
        
        int Pos;	//Where matching was found
        int Len;	//Word length

        //Match line with QueryPattern
        public void PrepareResLine(Matcher M)
        {
            try
            {
                // Wraps capture group 1, the whole query match, in a red font tag; the Matcher's
                // indexes refer to the unchanged line, so this has to be the first edit.
                ResLine = ResLine.substring(0,M.start(1)) + "<font color=red>" + M.group(1) + "</font>" + ResLine.substring(M.end(1));

                // Each trim loop below runs nWords+1 times, so a side is cut only at the eighth
                // space from the match.
                int nWords = 7;

                int Idx = ResLine.indexOf("<font color=red>" + M.group(1));

                if (Idx != -1)
                { //to be at right
                    String TxtStr = ResLine.substring(0,Idx), PreStr = TxtStr;

                    int wIdx = -1;

                    // Walks back one space per pass; with ten words before the match, wIdx ends at
                    // the eighth space from the right, while text with fewer spaces hits the break
                    // with wIdx at -1 and is left whole.
                    for (int i=nWords;i>=0;i--)
                    {
                        wIdx = PreStr.lastIndexOf(' '); if (wIdx==-1) break;

                        TxtStr = TxtStr.substring(0,wIdx);
                        PreStr = TxtStr;
                    }

                    if (wIdx != -1) { //truncated
                        // Keeps everything after that space, so the excerpt starts at a word
                        // boundary.
                        ResLine = "... " + ResLine.substring(wIdx+1);
                    }
                }

                // Searches the already trimmed line, so Idx is the closing tag's position after
                // the left cut; 7 is the length of "</font>".
                Idx = ResLine.indexOf("</font>");

                if (Idx != -1)
                { //to be at left
                    String TxtStr = ResLine.substring(Idx+7), PostStr = TxtStr;

                    int wIdx = -1;
                    int postIdx = -1;

                    for (int i=nWords;i>=0;i--)
                    {
                        // Finds the next space after the previous one; postIdx is relative to the
                        // text after the closing tag, which is why the cut below adds Idx+7.
                        wIdx = PostStr.indexOf(' ',postIdx+1); if (wIdx==-1) break;

                        PostStr = TxtStr;
                        postIdx=wIdx;
                    }

                    // As above: cut only when the loop used all its passes.
                    if (wIdx != -1)
                    { //truncated
                        // Keeps the match plus the text up to, but not including, the eighth space
                        // after it.
                        ResLine = ResLine.substring(0,Idx+7+postIdx) + " ...";
                    }
                }
            }
            catch (Exception e)
            {}
        }
    }

    //Fill Fields
    ArrayList<BookInfoClass> BookInfoList = new ArrayList<BookInfoClass>();	//BookInfo list
    String Query;	//Query
    int TotalPages = 0;	//No of pages
    /**
     * Page number to search, or "-1" for every page of every book.
     */
    String InputPageNo = "-1";
    //Display parts
    SearchActivity context;	//Main context
    ProgressBar mProgress;	//Progress Bar
    TextView MessLabel;		//Label

    //Fill the values
    public SearchClass(Context TheContext, ArrayList<BookInfoClass> BookRecArray, String PageNo)
    {
        // The cast means the caller must be a SearchActivity, whose ResList and ListAdapter
        // receive the results.
        context = (SearchActivity) TheContext;
        //Find GUI elem
        mProgress = (ProgressBar) context.findViewById(R.id.progressBar);
        MessLabel = (TextView) context.findViewById(R.id.labelTextView);
        //Fill Info
        InputPageNo = PageNo;
        BookInfoList = BookRecArray;
        if (!InputPageNo.equals("-1")) TotalPages = 1;
    }

    //Search Method
    void StartSearch(String Query)
    {
        MyDBHelper dbh = new MyDBHelper(context);

        try
        {
            // First pass: the bar counts books while missing page numbers are loaded.
            mProgress.setProgress(0); mProgress.setMax(BookInfoList.size());    //Prepare
            TotalPages = 0;
            for (int i=0;i<BookInfoList.size() && !isCancelled();i++)
            { //Fill all
                BookInfoClass CurBookInfo = BookInfoList.get(i);
                if (CurBookInfo.PageNos == null) CurBookInfo.FillPageNos(context);   //Fill page numbers if missing

                SetLabel(context.MyGetResources().getString(R.string.preparing) + " " + CurBookInfo.Title);
                // "-1" only advances the bar; onProgressUpdate leaves the label alone for it.
                publishProgress("-1");
                TotalPages += CurBookInfo.PageNos.length;
            }

            // A single requested page is the whole job, so the second bar needs just one step.
            if (!InputPageNo.equals("-1")) TotalPages = 1;

            this.Query = Query;
            mProgress.setProgress(0); mProgress.setMax(TotalPages);    //Prepare
            // Posted through runOnUiThread like the later additions, so the UI thread runs the
            // clear before any new result is added.
            ClearList();    //Clear List
            //Perform actual search
            Pattern QueryPattern = Pattern.compile(GetQueryPattern(Query));
            for (int i=0;!isCancelled() && i<BookInfoList.size();i++)
            {   //For all BookInfos
                BookInfoClass CurBookInfo = BookInfoList.get(i);
                SetLabel(CurBookInfo.Title);

                // Pages run from the last entry of PageNos to the first.
                for (int j=CurBookInfo.PageNos.length-1;j>=0;j--)
                { //For all pages
                    String PageNo = CurBookInfo.PageNos[j];
                    if (InputPageNo.equals("-1") || InputPageNo.equals(PageNo))
                    {
                        PageContentClass PageContent = CurBookInfo.GetPageContent(dbh, context, PageNo, null,false);

                        // Advances the bar and shows this page number in brackets after the title.
                        publishProgress(PageNo);

                        String PageTitle = PageContent.Title;

                        //Split content into lines and sentences
                        String[] Lines = PageContent.Content.split("(\r\n|<.+?>|\n|\\؟|!|:)");

                        // Because the content was split on CRLF, LF, any HTML tag, the Arabic
                        // question mark, "!" and ":", a match stays within one segment and tags
                        // are dropped as separators.
                        for (int k = 0; k < Lines.length; k++)
                        {
                            if (IsPageRec(Lines[k])) continue;    //Skip page records

                            //Match and add results
                            Matcher M = QueryPattern.matcher(Lines[k]);
                            // Each further match in the same segment gives its own result,
                            // highlighting its own occurrence.
                            while (M.find())
                            {
                                SearchResultClass TheRes = new SearchResultClass();
                                TheRes.ResLine = Lines[k];
                                TheRes.PrepareResLine(M);
                                TheRes.ResTitle = PageTitle;
                                TheRes.PageNo = PageNo;
                                TheRes.BookInfo = CurBookInfo;
                                AddToResList(TheRes);
                            }
                        }

                        // Checked after each page so a cancel takes effect within one page.
                        if (isCancelled()) break;
                    }
                }

                if (isCancelled()) break;   //If so
            }

            dbh.close();
        }
        catch (Exception e)
        {
            // Closed on the error path too, so an exception on any page still releases the helper.
            dbh.close();
            e.printStackTrace();
        }

        // Runs whether the search finished, was cancelled or failed, setting the stop button's
        // caption back to start.
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MyButton StopBtn = (MyButton) context.findViewById(R.id.StopBtn);
                StopBtn.setText(R.string.start);
            }
        });
    }

    //Check if current line is a page record line or not
    boolean IsPageRec(String Line)
    {
        // Matches lines of four "#"-separated fields whose last two are digits, with optional "@"
        // suffixes, such as "a#b#12#3@4"; the search skips these lines.
        Pattern P = Pattern.compile("^([^#]+)#([^#]+)#(\\d+)#(\\d+)(@\\d+)?(@.+)?$");
        Matcher M = P.matcher(Line); return (M.matches());
    }

    //Separate query chars and complete
    static String GetQueryPattern(String Word)
    {
        // Any run of these marks may follow each query character, so a query without marks still
        // finds marked text.
        String ErPattern = "[\\u064b-\\u065e]*";	//Pattern for Erabs
        String Pattern = "";

        for (int i=0;i<Word.length();i++)
        {
            // Any other character than a letter or digit is escaped, so it matches only itself.
            if (!Character.isLetterOrDigit(Word.charAt(i))) Pattern += "\\";
            Pattern += Word.charAt(i); Pattern += ErPattern;
        }
        //Change similar to [عا...]
        Pattern = GetNoSimilarPattern(Pattern);

        // Example: "كتب" becomes a group of [كک], ت and ب, each followed by the mark class; group
        // 1 is the full hit.
        return ("(" + Pattern + ")");
    }

    //Remove erabs
    String GetNoErab(String Str)
    {
        // Strips the same mark range GetQueryPattern allows after each character.
        return (Str.replaceAll("[\\u064b-\\u065e]+", ""));
    }

    //Change similar alphabets into one
    String GetNoSimilar(String Str)
    {
        // Folds letter variants to one form, using the same groups GetNoSimilarPattern turns into
        // classes.
        return (Str.replace('آ','ا').replace('إ','ا').replace('أ','ا').replace('ئ','ي').replace('ی','ي').replace('ى','ي').replace('ؤ','و').replace('ة','ه').replace('ک','ك'));
    }

    //Make reg pattern of similar
    static String GetNoSimilarPattern(String Str)
    {
        // Replaces each listed letter with a bracket class of its variants, so a query letter
        // matches any of them.
        return (Str.replaceAll("آ","[إآاأ]").replaceAll("إ", "[إآاأ]").replaceAll("أ","[إآاأ]").replaceAll("ا","[إآاأ]").replaceAll("ئ","[يىیئ]").replaceAll("ی","[يىیئ]").replaceAll("ى","[يىیئ]").replaceAll("ي", "[يىیئ]").replaceAll("ؤ","[وؤ]").replaceAll("و","[وؤ]").replaceAll("ة","[هة]").replaceAll("ه","[هة]").replaceAll("ک","[كک]").replaceAll("ك", "[كک]"));
    }

    //Replace signs and digits by space
    String ClearAlamats(String Str)
    {
        return (Str.replaceAll("[\\W\\d\\s_ـ]", " ").replaceAll("\\s+", " "));
    }

    //Replace formats
    String ClearFormats(String Str)
    {
        // Turns each tag into a space, then collapses runs of spaces.
        return (Str.replaceAll("<[^>]*>", " ").replaceAll(" +"," "));
    }

    //Add To result list directly
    void AddToResList(final SearchResultClass TheRes)
    {
        // Views and the adapter are touched only on the UI thread, so each result is posted there.
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                context.ResList.add(TheRes);
                context.ListAdapter.notifyDataSetChanged();
            }
        });
    }

    //Set label text
    void SetLabel(final String Title)
    {
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessLabel.setText(Title);
            }
        });
    }

    //Clear Result List
    void ClearList()
    {
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                context.ResList.clear();
                context.ListAdapter.notifyDataSetChanged();
            }
        });
    }

    //Run search in background
    @Override
    protected Long doInBackground(String... message)
    {
        // Only the first argument is used; with none, no search runs and null is returned.
        if (message.length > 0) StartSearch(message[0]);
        return (null);
    }

    //Update processbar
    @Override
    protected void onProgressUpdate(String... progress)
    {
        // Called once per book in the first pass and once per page in the second, matching the two
        // maxima set in StartSearch.
        mProgress.incrementProgressBy(1);
        if (!progress[0].equals("-1"))
        {
            CharSequence Text = MessLabel.getText(); String PageStr = "(";
            // Replaces everything from the first "(" on, so "Title(12)" becomes "Title(11)" for
            // the next page instead of growing.
            int Idx = Text.toString().indexOf(PageStr);
            if (Idx==-1)
                MessLabel.setText(Text + PageStr + progress[0] + ")");
            else
                MessLabel.setText(Text.toString().substring(0,Idx) + PageStr + progress[0] + ")");
        }
    }

    //On Complete
    @Override
    protected void onPostExecute(Long result)
    {
        // Runs on the UI thread after doInBackground returns, and AsyncTask skips it after a
        // cancel; the label shows the no_res text and the result count.
        SetLabel(context.MyGetResources().getString(R.string.no_res)+" "+context.ResList.size());
    }
};
