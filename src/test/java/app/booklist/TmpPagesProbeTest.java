package app.booklist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.publication.Reference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TmpPagesProbeTest {
    @Test
    public void probe() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        Bible bible = reader.findBook("C01");
        Publication john = bible.getPublication("JHN");
        ChapterHtmlRenderer r = new ChapterHtmlRenderer(reader, OutputFormat.APP);
        for (String html : new String[] {r.renderChapter(bible, john, john.findPage(2)), r.renderIntro(bible, john),
                new ChapterHtmlRenderer(reader, OutputFormat.HTML).renderChapter(bible, john, john.findPage(1)),
                r.renderChapter(bible, bible.getPublication("S01"), bible.getPublication("S01").findPage(1))}) {
            String body = html.substring(html.indexOf("<body"), html.indexOf("<script", html.indexOf("<body")) > 0 ? html.indexOf("<script", html.indexOf("<body")) : html.length());
            System.out.println("=====OPEN " + (body.split("<div", -1).length - 1) + " CLOSE " + (body.split("</div>", -1).length - 1));
            System.out.println(body);
        }
        System.out.println("=====TEXT " + r.renderElementText(bible, new Reference("C01", "JHN", 1, "1-2")));
        System.out.println("=====SHARE " + new ExportBuilder(reader).getShareText(bible, john, john.findPage(1), new search.SelectedElementList() {{ addId("2"); addId("3+1"); }}));
    }
}
