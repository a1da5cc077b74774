/*
 * Builds a UserList in memory, writes the users registered on one day to XML with UserXmlWriter,
 * and parses that text back through UserHandlerFactory into a new list. Only users whose
 * registration date falls on the given day are written, and the file name for the day comes from
 * the same date. The second test feeds hand-written XML to show which elements the parser drops.
 */
package app.useraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

import quiz.Quiz;

/** The users registered on a day are written to that day's users file and read back from it. */
public class UserXmlTest {

    /**
     * The factory is given the target list before parse, because the users it reads are added to
     * that list. The text is encoded as UTF-8 bytes.
     */
    private static UserList readBack(String xml) throws Exception {
        UserList users = new UserList();
        UserHandlerFactory factory = new UserHandlerFactory();
        factory.setUsers(users);
        factory.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return users;
    }

    @Test
    public void aUsersFileWrittenAndParsedBackKeepsItsUsers() throws Exception {
        Date day = Quiz.parseDate("2024-03-05 09:30:00");
        UserList users = new UserList();
        UserRecord ann = users.addUser();
        ann.setRegistrationDate(day);
        // This value contains an ampersand and double quotes, so the round trip shows that they
        // are escaped when written and restored when read.
        ann.addDetail("name", "Ann & \"Bo\"");
        ann.addDetail("town", "Lyon");
        UserRecord other = users.addUser();
        other.setRegistrationDate(Quiz.parseDate("2024-03-06 10:00:00"));
        other.addDetail("name", "Cy");

        assertEquals("u-2024-03-05.xml", UserXmlWriter.fileNameFor(day));
        UserList read = readBack(new UserXmlWriter().writeUsersXml(users, day));

        // The second user was registered the next day, so only one user is written.
        assertEquals(1, read.size());
        UserRecord user = read.get(0);
        assertEquals(day, user.getRegistrationDate());
        assertEquals("Ann & \"Bo\"", user.getDetails().getValueFor("name"));
        assertEquals("Lyon", user.getDetails().getValueFor("town"));
        // A code that was never written reads as an empty string, not null.
        assertEquals("", user.getDetails().getValueFor("email"));
    }

    @Test
    public void usersWithoutADateAndDetailsOutsideAUserAreDropped() throws Exception {
        // The detail outside any user and the user without a date are both dropped. The dated user
        // is kept, but its detail has no value attribute and adds nothing.
        UserList read = readBack("<users><detail code=\"name\" value=\"Stray\"/>"
                + "<user><detail code=\"name\" value=\"No date\"/></user>"
                + "<user date=\"2024-03-05 09:30:00\"><detail code=\"name\"/></user></users>");
        assertEquals(1, read.size());
        assertTrue(read.get(0).getDetails().isEmpty());
    }
}
