/*
 * Holds one singer account as plain public fields. The constructor fills defaults for a newly
 * named singer and derives singerHash from the name and creation time. Fields the constructor does
 * not touch keep Java defaults: idCard, accountType, the verification, photo and Facebook flags
 * and all lastSong and favoriteSong slots start null, while dbID and the remaining counters start
 * at 0.
 */
package DrabeRel.Database;

import DrabeRel.Utils.Hash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class SingerDatabaseEntry 
{
    public int dbID;
    public String status;
    public String karaokeName;
    public String realFirstName;
    public String realLastName;
    public String idCard;
    public String email;
    public String cellNumber;
    public String pincode;
    public String singerHash;
    public int creditBalance;
    public int songCreditsToDate;
    public int bribeCreditsToDate;
    public int bribeCreditsThisSession;
    public int songPurchaseCreditsToDate;
    public int accountAccessCount;
    public int kioskLoginCount;
    public int mobileLoginCount;
    public int voteCount;
    public int totalSongsSungCount;
    public String accountType;
    public String mobileVerification;
    public String okToUsePhoto;
    public String okToPostFacebook;
    public int voteRating;
    public Calendar initDate;
    public Calendar lastCardScanDate;
    public Calendar lastSongQueuedDate;
    public Calendar usernameChangedDate;
    public String lastSong1;
    public String lastSong2;
    public String lastSong3;
    public String lastSong4;
    public String lastSong5;
    public String favoriteSong1;
    public String favoriteSong2;
    public String favoriteSong3;
    public String favoriteSong4;
    public String favoriteSong5;
    
    /**
     * Create a new Singer Account DB entry w/ default settings
     * @param userName the singer's karaoke name
     */
    public SingerDatabaseEntry(String userName)
    {
        karaokeName = userName;
        status = "INACTIVE";
        realFirstName = "";
        realLastName = "";
        email = "";
        cellNumber = "";
        pincode = "";
        creditBalance = 0;
        songCreditsToDate = 0;
        bribeCreditsToDate = 0;
        bribeCreditsThisSession = 0;
        songPurchaseCreditsToDate = 0;
        // Each date gets its own Calendar.getInstance() call, so the four values can differ by a
        // few milliseconds.
        initDate = Calendar.getInstance();
        lastCardScanDate = Calendar.getInstance();
        lastSongQueuedDate = Calendar.getInstance();
        usernameChangedDate = Calendar.getInstance();  
        try 
        {
            // The input appends Calendar.toString(), which includes the time in milliseconds, so
            // the same name registered at different moments gives a different input.
            singerHash = Hash.SHA1(userName + initDate);
        } 
        catch (NoSuchAlgorithmException ex) 
        {
            System.out.println(ex);
        } 
        catch (UnsupportedEncodingException ex) 
        {
            System.out.println(ex);
        }

    }
}
