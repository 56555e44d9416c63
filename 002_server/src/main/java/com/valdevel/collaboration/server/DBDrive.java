/*
 * Wraps Google Drive v3 calls for an account (content, custom properties, revisions, sharing,
 * folders, path lookup and the change feed) and keeps per-file chat, save markers and undo/redo
 * command records in the App Engine datastore. Most Drive calls run inside retryDrive, which
 * repeats transient failures with waits and turns the rest into ServletException. Each call builds
 * its own client through getDrive with the scope the operation needs. Memcache sits in front of
 * several reads: setProperty and getProperty share property entries, rename caches the renamed
 * DriveFile, getRelativeFileId caches resolved paths, and sendChatMessage and getChatMessages
 * share the chat list. processChanges reads the account's Drive change feed and forwards each
 * change to the file's channel through sendFileEvent, while subclasses supply toFileContent and
 * may replace createDriveFileRevision.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.DBCore;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.AccessDeniedException;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.valdevel.collaboration.server.entity.ChatEntity;
import com.valdevel.collaboration.server.entity.CommandEntity;
import com.valdevel.collaboration.server.entity.SaveEntity;
import com.valdevel.collaboration.shared.ChatMessage;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.DriveFileRevision;
import com.valdevel.collaboration.shared.QueryResult;
import com.valdevel.collaboration.shared.SharedConstants;
import com.valdevel.collaboration.shared.event.FileChangedEvent;
import com.valdevel.collaboration.shared.event.FileTrashedEvent;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.Base64;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.Revision;
import com.google.api.services.drive.model.RevisionList;
import com.google.api.services.drive.model.User;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.QueryResultList;
import com.google.appengine.api.datastore.Transaction;
import com.google.appengine.api.images.Composite;
import com.google.appengine.api.images.Image;
import com.google.appengine.api.images.ImagesService;
import com.google.appengine.api.images.ImagesServiceFactory;
import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.api.urlfetch.URLFetchService;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.commons.i18n.MessageManager;
import org.apache.commons.io.IOUtils;

public abstract class DBDrive extends DBCore implements SharedConstants
{
  private static final Logger logger = Logger.getLogger( DBDrive.class.getName() );
  /**
   * App Engine services from their factories, created once per class and shared by every instance
   * and request thread.
   */
  private static final URLFetchService urlFetch = URLFetchServiceFactory.getURLFetchService();
  /**
   * Memcache holds save markers, property values, renamed DriveFile copies, resolved relative
   * paths and chat lists; each kind gets its own prefix below, so entries of different kinds for
   * the same file id never share a key.
   */
  private static final MemcacheService cache = MemcacheServiceFactory.getMemcacheService();
  private static final ImagesService imagesService = ImagesServiceFactory.getImagesService();

  /**
   * Name of the Drive v3 file field that holds the content's MD5 hash, the same value saveContent
   * returns.
   */
  public static final String MD5_CHECKSUM = "md5Checksum";

  /**
   * Key forms: f: plus file id maps to a DriveFile, cm: plus file id to the chat list, pr: plus
   * file id, colon and property key to a value, s: plus file id to a save marker, rp: plus start
   * id, slash and path to a resolved id.
   */
  private static final String FILE_PREFIX = "f:";
  private static final String MESSAGES_PREFIX = "cm:";
  private static final String PROPERTY_PREFIX = "pr:";
  private static final String SAVE_PREFIX = "s:";
  private static final String RELATIVE_PATH_PREFIX = "rp:";

  /**
   * Runs r up to retries times and returns after the first run that throws nothing. Drive JSON
   * errors with code 409 or 500, or 403 with a rate-limit reason, wait with exponential backoff.
   * Other HTTP 409 and 500 errors, other IO errors and datastore ConcurrentModificationException
   * wait i seconds. Anything else ends at once with a ServletException that wraps it.
   */
  static public void retryDrive( Runnable r, int retries ) throws ServletException
  {
    // Supplies the random part of the backoff, so calls failing together do not all retry at the
    // same moment.
    Random randomGenerator = new Random();
    // When every attempt fails with a retryable error, the loop ends and a ServletException tells
    // the caller that the operation was not done.
    for( int i = 0; i < retries; i++ )
    {
      // Catch order matters: GoogleJsonResponseException extends HttpResponseException, which
      // extends IOException, so the most specific handler has to come first or it would never be
      // reached.
      try
      {
        r.run();

        return;
      }
      catch( GoogleJsonResponseException e )
      {
        // getDetails is null when the error body could not be parsed as a Drive JSON error; such
        // an error takes the unrecoverable branch.
        GoogleJsonError error = e.getDetails();
        // Retryable only when the code is 409 or 500, or the code is 403 and the first error
        // reason is rateLimitExceeded or userRateLimitExceeded. A 403 with reason
        // insufficientPermissions fails this test and aborts. Only the first entry of getErrors is
        // examined.
        if( error == null || ( error.getCode() != 409 && error.getCode() != 500 && ( error.getCode() != 403
            || !error.getErrors().get( 0 ).getReason().equals( "rateLimitExceeded" )
            && !error.getErrors().get( 0 ).getReason().equals( "userRateLimitExceeded" ) ) ) )
        {
          // A 403 for domainPolicy throws a ServletException with the localized text from the
          // exceptions bundle instead of wrapping the Drive error.
          if( error != null && error.getCode() == 403
              && error.getErrors().get( 0 ).getReason().equals( "domainPolicy" ) )
          {
            throw new ServletException( MessageManager.getText( "exceptions", "domainPolicy",
                null, Locale.getDefault() ) );
          }
          logger.log( Level.WARNING, "Operation failed due to unrecoverable Google Drive error, aborting",
              e );
          throw new ServletException( e );
        }
        try
        {
          // Attempt i waits 2^i seconds plus 0 to 1000 ms. For example i=0 waits 1.0 to 2.0 s and
          // i=2 waits 4.0 to 5.0 s.
          Thread.sleep( ( 1 << i ) * 1000 + randomGenerator.nextInt( 1001 ) );
        }
        catch( InterruptedException ie )
        {
          // An interrupted wait is only logged, and the next attempt starts right away.
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( HttpResponseException e )
      {
        logger.log( Level.WARNING, "Operation failed due to Http 409 or 500, retry in " + i
            + " seconds", e );
        // HTTP errors without a parsed Drive body retry only on 409 and 500, because there is no
        // reason field to check for rate limits.
        if( e.getStatusCode() != 409 && e.getStatusCode() != 500 )
        {
          logger.log( Level.WARNING, "Operation failed due to unrecoverable HTTP error, aborting", e );
          throw new ServletException( e );
        }
        try
        {
          // This wait grows linearly, so the second attempt follows the first with no delay (i=0)
          // and the third comes 1 s later.
          Thread.sleep( i * 1000 );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( IOException e )
      {
        // Any IOException not caught above, such as a connection or timeout failure, counts as
        // transient.
        logger.log( Level.WARNING, "Operation failed due to IO Exception, retry in " + i + " seconds",
            e );
        try
        {
          Thread.sleep( i * 1000 );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( ConcurrentModificationException e )
      {
        // Datastore commits that lose an optimistic-lock race throw this exception; running r
        // again lets a transactional body start over from a fresh read.
        logger.log( Level.WARNING, "Operation failed due to optimistic locking on datastore, retry in "
            + i + " seconds", e );
        try
        {
          Thread.sleep( i * 1000 );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( Exception e )
      {
        // Any other exception, including a runtime error thrown by r, aborts without a retry.
        logger.log( Level.WARNING, "Operation failed due to internal error, aborting", e );
        throw new ServletException( e );
      }
    }
    throw new ServletException( "Operation failed after " + retries + " attempts" );
  }

  /**
   * Uses the same classification and waits as the Runnable form but returns r's result. After
   * every attempt fails with retryable errors it returns null instead of throwing, so callers must
   * handle null, as getFileInputStream does. In this form a 403 domainPolicy error is wrapped like
   * any other unrecoverable error, without the localized text.
   */
  static public <T> T retryDrive( RunnableWithResult<T> r, int retries ) throws ServletException
  {
    Random randomGenerator = new Random();
    for( int i = 0; i < retries; i++ )
    {
      try
      {
        return r.run();
      }
      catch( GoogleJsonResponseException e )
      {
        GoogleJsonError error = e.getDetails();
        if( error == null || ( error.getCode() != 409 && error.getCode() != 500 && ( error.getCode() != 403
            || !error.getErrors().get( 0 ).getReason().equals( "rateLimitExceeded" )
            && !error.getErrors().get( 0 ).getReason().equals( "userRateLimitExceeded" ) ) ) )
        {
          logger.log( Level.WARNING, "Operation failed due to unrecoverable Google Drive error, aborting",
              e );
          throw new ServletException( e );
        }
        try
        {
          Thread.sleep( ( 1 << i ) * 1000 + randomGenerator.nextInt( 1001 ) );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( HttpResponseException e )
      {
        logger.log( Level.WARNING, "Operation failed due to Http 409 or 500, retry in " + i
            + " seconds", e );
        if( e.getStatusCode() != 409 && e.getStatusCode() != 500 )
        {
          logger.log( Level.WARNING, "Operation failed due to unrecoverable HTTP error, aborting", e );
          throw new ServletException( e );
        }
        try
        {
          Thread.sleep( i * 1000 );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( IOException e )
      {
        logger.log( Level.WARNING, "Operation failed due to IO Exception, retry in " + i + " seconds",
            e );
        try
        {
          Thread.sleep( i * 1000 );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( ConcurrentModificationException e )
      {
        logger.log( Level.WARNING, "Operation failed due to optimistic locking on datastore, retry in "
            + i + " seconds", e );
        try
        {
          Thread.sleep( i * 1000 );
        }
        catch( InterruptedException ie )
        {
          logger.log( Level.WARNING, "Failed to delay retry", ie );
        }
      }
      catch( Exception e )
      {
        logger.log( Level.WARNING, "Operation failed due to internal error, aborting", e );
        throw new ServletException( e );
      }
    }
    // Null here means the retries ran out. A successful r may also return null, and the caller
    // cannot tell the two cases apart.
    return null;
  }

  /**
   * Lists the revisions of fileId with only the fields that toDriveFileRevision reads, in the
   * reverse of Drive's order, retrying up to 3 times. A response without a revision list gives an
   * empty list, and null comes back when every attempt hit a retryable error.
   */
  public List<DriveFileRevision> getRevisions( final AccountEntity account, final String fileId )
      throws Exception
  {
    return retryDrive( new RunnableWithResult<List<DriveFileRevision>>()
    {

      @Override
      public List<DriveFileRevision> run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
        // lastModifyingUser is a nested object, so its subfields are named with a slash in the
        // field mask.
        RevisionList revisions = drive
            .revisions()
            .list( fileId )
            .setFields(
                "revisions(id,size,keepForever,lastModifyingUser/displayName,lastModifyingUser/photoLink,modifiedTime)" )
            .execute();
        List<DriveFileRevision> driveFileRevisions = new ArrayList<DriveFileRevision>();
        if( revisions != null && revisions.getRevisions() != null )
        {
          for( Revision revision : revisions.getRevisions() )
          {
            DriveFileRevision driveFileRevision = toDriveFileRevision( account, drive, fileId, revision );
            // reverse the order returned by Drive
            driveFileRevisions.add( 0, driveFileRevision );
          }
        }
        logger.log( Level.INFO, driveFileRevisions.size()
            + " revisions found for fileId=" + fileId );
        return driveFileRevisions;
      }
    }, 3 );
  }

  /**
   * Fetches one revision with the same field set as getRevisions and converts it the same way, so
   * both produce matching DriveFileRevision values.
   */
  public DriveFileRevision getRevision( final AccountEntity account, final String fileId, final String revisionId )
      throws Exception
  {
    return retryDrive( new RunnableWithResult<DriveFileRevision>()
    {

      @Override
      public DriveFileRevision run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
        Revision revision = drive
            .revisions()
            .get( fileId, revisionId )
            .setFields(
                "id,size,keepForever,lastModifyingUser/displayName,lastModifyingUser/photoLink,modifiedTime" )
            .execute();
        return toDriveFileRevision( account, drive, fileId, revision );
      }
    }, 3 );
  }

  /**
   * Builds a PNG thumbnail and attaches it to file's contentHints, where it takes effect when file
   * is later sent in a create or update; this method makes no Drive call. A null thumbnailLink
   * leaves file unchanged.
   */
  public void setThumbnail( File file, String thumbnailLink )
  {
    if( thumbnailLink != null )
    {
      try
      {
        logger.log( Level.INFO, "Thumbnail found for ultradoc, updating Google Drive thumbnail." );
        List<Composite> composites = new ArrayList<Composite>();

        // The frame image comes from the URL in the thumbnail.frameUrl system property, or a fixed
        // default, and is placed 25 px in from the top-left corner of the canvas.
        byte[] ultradoxThumbnail = urlFetch.fetch(
            new URL( System.getProperty( "thumbnail.frameUrl", "http://www.vendor.example/images/error.png" ) ) ).getContent();
        composites.add( ImagesServiceFactory.makeComposite(
            ImagesServiceFactory.makeImage( ultradoxThumbnail ), 25, 25, 1.0f,
            Composite.Anchor.TOP_LEFT ) );

        // The image at thumbnailLink is drawn centered on the canvas.
        byte[] customThumbnail = urlFetch.fetch( new URL( thumbnailLink ) ).getContent();
        composites.add( ImagesServiceFactory.makeComposite(
            ImagesServiceFactory.makeImage( customThumbnail ), 0, 0, 1.0f,
            Composite.Anchor.CENTER_CENTER ) );

        // Both images go onto a 400 by 400 canvas filled with white (0xffffff) and are encoded as
        // PNG, which matches the mime type set below.
        Image image = imagesService.composite( composites, 400, 400, 0xffffff,
            ImagesService.OutputEncoding.PNG );

        // The bytes are Base64-encoded with the URL-safe alphabet, the form Drive takes for
        // contentHints.thumbnail.image.
        String encodedImage = Base64.encodeBase64URLSafeString( image.getImageData() );
        File.ContentHints contentHints = new File.ContentHints();
        File.ContentHints.Thumbnail thumbnail = new File.ContentHints.Thumbnail();
        thumbnail.setImage( encodedImage );
        thumbnail.setMimeType( "image/png" );
        contentHints.setThumbnail( thumbnail );
        file.setContentHints( contentHints );
      }
      catch( Exception e )
      {
        // Any fetch, image or encoding failure is logged and swallowed, so the method returns
        // normally and file gets no new thumbnail.
        logger.log( Level.WARNING, "Failed to set thumbnail", e );
      }
    }
  }

  /**
   * Records a pending save of fileId by actor in two places: a memcache flag under s: plus fileId,
   * and a Save entity whose key name is fileId. Because the key name is the file id, a later call
   * overwrites the earlier entity, and only the latest actor, mime type and time are kept.
   */
  public void save( final String actor, final String fileId, final String mimeType ) throws Exception
  {
    retry( new Runnable()
    {
      @Override
      public void run() throws Exception
      {
        // The flag is set before the datastore write, and save(Locale, ...) deletes it when the
        // content is written.
        cache.put( SAVE_PREFIX + fileId, Boolean.TRUE );
        SaveEntity saveEntity = new SaveEntity( new Entity( "Save", fileId ) );
        saveEntity.setActor( actor );
        saveEntity.setMimeType( mimeType );
        saveEntity.setTimestamp( System.currentTimeMillis() );
        put( saveEntity );
      }
    }, 3 );
  }

  /**
   * Asks toFileContent for the file's text. When the text is not null, it clears the pending-save
   * flag, writes the text to Drive and returns the new MD5 checksum. When it is null, nothing is
   * written and null is returned, and the base toFileContent always returns null.
   */
  public String save( Locale locale, final AccountEntity account, final String fileId, final String mimeType ) throws Exception
  {
    String fileContent = toFileContent( locale, account, fileId );
    logger.log( AccountLogger.getLogLevel( account, Level.INFO ), AccountLogger.enrichMessage( account, "Saving file with id=" + fileId
        + ", content=" + fileContent ) );
    if( fileContent != null )
    {
      // The flag is cleared before the upload starts, so it is already gone if saveContent then
      // throws.
      cache.delete( SAVE_PREFIX + fileId );
      return saveContent( account, fileId, fileContent, mimeType );
    }
    else
    {
      return null;
    }
  }

  /**
   * Replaces the content of fileId with content encoded as UTF-8 and sets the mime type on both
   * the metadata and the media. Returns Drive's MD5 checksum of the stored bytes, or null when
   * every retry failed with a retryable error.
   */
  public String saveContent( final AccountEntity account, final String fileId, final String content,
                             final String mimeType ) throws Exception
  {
    return retryDrive( new RunnableWithResult<String>()
    {

      @Override
      public String run() throws Exception
      {
        logger.log( AccountLogger.getLogLevel( account, Level.INFO ), AccountLogger.enrichMessage( account,
            "Saving content to file with id=" + fileId + ", mimetype=" + mimeType ) );
        Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
        File file = new File();
        file.setMimeType( mimeType );
        ByteArrayContent mediaContent = new ByteArrayContent( mimeType, content.getBytes( "UTF-8" ) );
        // supportsTeamDrives lets the call reach files in shared drives as well as My Drive.
        file = drive.files().update( fileId, file, mediaContent ).setSupportsTeamDrives( true ).execute();
        return file.getMd5Checksum();
      }
    }, 3 );
  }

  /**
   * Deletes fileId for good instead of moving it to the trash, using the full DRIVE_SCOPE. After
   * three retryable failures it throws a ServletException.
   */
  public void deleteFile( final AccountEntity account, final String fileId ) throws ServletException
  {
    retryDrive( new Runnable()
    {
      @Override
      public void run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_SCOPE );
        drive.files().delete( fileId ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
  }

  /**
   * Merges properties into the file's existing custom properties: keys in properties overwrite,
   * and all other keys are kept. For example, existing {a=1,b=2} plus {b=3,c=4} gives
   * {a=1,b=3,c=4}.
   */
  public void setProperties( final AccountEntity account, final String fileId,
                             final Map<String, String> properties ) throws Exception
  {
    retryDrive( new Runnable()
    {
      @Override
      public void run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_METADATA_SCOPE );
        // The fetched File carries only properties, so sending it back changes no other metadata.
        File file = drive.files().get( fileId ).setSupportsTeamDrives( true ).setFields( "properties" ).execute();
        Map<String, String> existingProperties = file.getProperties();
        if( existingProperties == null )
        {
          existingProperties = new HashMap<String, String>();
        }
        existingProperties.putAll( properties );
        file.setProperties( existingProperties );
        drive.files().update( fileId, file ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
  }

  /**
   * Builds a DRIVE_FILE_SCOPE client for the account and delegates to the Drive form.
   */
  public void setProperty( final AccountEntity account, final String fileId, final String key,
                           final String value ) throws Exception
  {
    Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
    setProperty( drive, fileId, key, value );
  }

  /**
   * Sets one custom property on fileId and keeps the others, then stores the value in memcache
   * under pr: plus fileId, colon and key, with no expiry.
   */
  public void setProperty( final Drive drive, final String fileId, final String key,
                           final String value ) throws Exception
  {
    // The cache is written once the Drive update has succeeded, and getProperty returns the cached
    // value without asking Drive.
    retryDrive( new Runnable()
    {
      @Override
      public void run() throws Exception
      {
        File file = drive.files().get( fileId ).setSupportsTeamDrives( true ).setFields( "properties" )
            .execute();
        Map<String, String> properties = file.getProperties();
        if( properties == null )
        {
          properties = new HashMap<String, String>();
          file.setProperties( properties );
        }
        properties.put( key, value );
        drive.files().update( fileId, file ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
    cache.put( PROPERTY_PREFIX + fileId + ":" + key, value );
  }

  /**
   * Checks memcache first, so a hit needs neither credentials nor a Drive client. On a miss it
   * builds a DRIVE_FILE_SCOPE client and delegates, and the delegate checks the cache once more.
   */
  public String getProperty( final AccountEntity account, final String fileId, final String key ) throws Exception
  {
    String property = (String) cache.get( PROPERTY_PREFIX + fileId + ":" + key );
    if( property != null )
    {
      return property;
    }
    Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
    return getProperty( drive, fileId, key );
  }

  /**
   * Returns the custom property key of fileId, or null when the file has no properties, lacks that
   * key or does not exist (404). Values read from Drive are not written to memcache here; only
   * setProperty fills the cache.
   */
  public String getProperty( final Drive drive, final String fileId, final String key ) throws Exception
  {
    String property = (String) cache.get( PROPERTY_PREFIX + fileId + ":" + key );
    if( property != null )
    {
      return property;
    }
    return retryDrive( new RunnableWithResult<String>()
    {
      @Override
      public String run() throws Exception
      {
        try
        {
          File file = drive.files().get( fileId ).setSupportsTeamDrives( true ).setFields( "properties" )
              .execute();
          Map<String, String> properties = file.getProperties();
          if( properties == null )
            return null;
          return properties.get( key );
        }
        catch( GoogleJsonResponseException e )
        {
          // Any other Drive error is rethrown so that retryDrive decides whether to retry or
          // abort.
          if( e.getStatusCode() == 404 )
          {
            // file does not exist
            logger.log( Level.INFO, "Property with name=" + key + " not found on file=" + fileId );
            return null;
          }
          else
          {
            throw e;
          }
        }
      }
    }, 3 );
  }

  /**
   * Passes a null mimeType, which downloads the file's stored bytes rather than exporting them,
   * limited to maxSize.
   */
  public byte[] downloadFileContent( Locale locale, AccountEntity account, String fileId, int maxSize )
      throws Exception
  {
    return downloadFileContent( locale, account, fileId, null, maxSize );
  }

  /**
   * A non-null mimeType exports a Google Docs file into that format instead of downloading stored
   * bytes.
   */
  public byte[] downloadFileContent( Locale locale, AccountEntity account, String fileId,
                                     String mimeType, int maxSize )
      throws Exception
  {
    Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
    return downloadFileContent( drive, fileId, mimeType, maxSize );
  }

  /**
   * try-with-resources closes the stream after it has been read fully into memory.
   */
  public byte[] downloadFileContent( Drive drive, String fileId, int maxSize ) throws Exception
  {
    try( InputStream in = getFileInputStream( drive, fileId, null, maxSize ) )
    {
      return IOUtils.toByteArray( in );
    }
  }

  public byte[] downloadFileContent( Drive drive, String fileId, String mimeType, int maxSize ) throws Exception
  {
    try( InputStream in = getFileInputStream( drive, fileId, mimeType, maxSize ) )
    {
      return IOUtils.toByteArray( in );
    }
  }

  /**
   * Returns an open stream, which the caller must close.
   */
  public InputStream getFileInputStream( Locale locale, AccountEntity account, String fileId,
                               String mimeType, int maxSize )
      throws Exception
  {
    Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
    return getFileInputStream( drive, fileId, mimeType, maxSize );
  }

  /**
   * Reads the whole content of one revision into memory, with no size limit at this level.
   */
  public byte[] downloadRevisionContent( Drive drive, String fileId, String revisionId ) throws Exception
  {
    try( InputStream in = getRevisionInputStream( drive, fileId, revisionId ) )
    {
      return IOUtils.toByteArray( in );
    }
  }

  /**
   * Returns the revision's media stream, which the caller must close, or null after three
   * retryable failures.
   */
  public InputStream getRevisionInputStream( final Drive drive, final String fileId, final String revisionId ) throws Exception
  {
    return retryDrive( new RunnableWithResult<InputStream>()
    {
      @Override
      public InputStream run() throws Exception
      {
        return drive.revisions().get( fileId, revisionId ).executeMediaAsInputStream();
      }
    }, 3 );
  }

  /**
   * Opens the content of fileId as a stream wrapped in LimitedSizeInputStream with maxSize. With
   * mimeType null it downloads the stored bytes, and falls back to a PDF export when Drive refuses
   * because the file is a Docs file. With a mimeType it always exports to that type.
   */
  public InputStream getFileInputStream( final Drive drive, final String fileId, final String mimeType, final int maxSize ) throws Exception
  {
    final InputStream fileInputStream = retryDrive( new RunnableWithResult<InputStream>()
    {
      @Override
      public InputStream run() throws Exception
      {
        InputStream content;
        if( mimeType == null )
        {
          try
          {
            content = drive.files().get( fileId ).setSupportsTeamDrives( true ).executeMediaAsInputStream();
          }
          catch( GoogleJsonResponseException e )
          {
            // The switch depends only on the error message mentioning Export with Docs; any other
            // Drive error is rethrown to retryDrive.
            if( !e.getMessage().contains( "Export with Docs" ) )
            {
              throw e;
            }
            // Google Docs document, export it as PDF
            content = drive.files().export( fileId, "application/pdf" ).executeAsInputStream();
          }
        }
        else
        {
          content = drive.files().export( fileId, mimeType ).executeAsInputStream();
        }
        // The wrapper is made inside the retried body, so each successful attempt gets a fresh one
        // around its own stream.
        return new LimitedSizeInputStream( content, maxSize );
      }
    }, 3 );
    // Turns retryDrive's null, which it returns when every attempt failed with retryable errors,
    // into an exception that names the file and the format.
    if( fileInputStream == null )
    {
      throw new Exception( "Failed to download file=" + fileId + " in format=" + mimeType
          + " from Google Drive!" );
    }
    return fileInputStream;
  }

  public File duplicateFile( final AccountEntity account, final String id, final String name,
                             final String description,
                             final String parentId ) throws Exception
  {
    return duplicateFile( account, id, name, description, parentId, null );
  }

  /**
   * Copies file id under a new name and description into parentId, or into the root when parentId
   * is null, and sets the copy's mimeType only when one is given.
   */
  public File duplicateFile( final AccountEntity account, final String id, final String name,
                             final String description, final String parentId, final String mimeType ) throws Exception
  {
    return retryDrive( new RunnableWithResult<File>()
    {

      @Override
      public File run() throws Exception
      {
        logger.log( AccountLogger.getLogLevel( account, Level.INFO ), AccountLogger.enrichMessage( account,
            "Duplicate file with id=" + id + ", title=" + name + ", folder=" + parentId ) );
        Drive drive = getDrive( account, DRIVE_SCOPE );
        File targetFile = new File();
        targetFile.setName( name );
        targetFile.setDescription( description );
        if( mimeType != null )
          targetFile.setMimeType( mimeType );
        String folderId = parentId;
        if( folderId == null )
        {
          folderId = "root";
        }
        targetFile.setParents( Arrays.asList( folderId ) );
        return drive.files().copy( id, targetFile ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
  }

  public File createFile( final AccountEntity account, final String name, final String description,
                          final String mimeType ) throws Exception
  {
    return createFile( account, name, description, mimeType, null );
  }

  /**
   * Creates an empty file, or a folder when given the folder mime type. A parentId of null or the
   * literal myDrive sets no parents, so Drive puts the item in the root of My Drive.
   */
  public File createFile( final AccountEntity account, final String name, final String description,
                          final String mimeType, final String parentId ) throws Exception
  {
    return retryDrive( new RunnableWithResult<File>()
    {

      @Override
      public File run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
        File file = new File();
        file.setName( name );
        file.setDescription( description );
        file.setMimeType( mimeType );
        if( parentId != null && !parentId.equals( "myDrive" ) )
        {
          file.setParents( Arrays.asList( parentId ) );
        }
        return drive.files().create( file ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
  }

  /**
   * Adds a permission of the given type and role. For type user or group, user is taken as an
   * email address, and for domain as a domain name. For any other type, such as anyone, user is
   * ignored.
   */
  public Permission shareFile( final AccountEntity account, final String fileId, final String user,
                               final String type, final String role ) throws Exception
  {
    return retryDrive( new RunnableWithResult<Permission>()
    {
      @Override
      public Permission run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_SCOPE );
        Permission newPermission = new Permission();
        newPermission.setType( type );
        newPermission.setRole( role );
        if( type.equals( "user" ) || type.equals( "group" ) )
        {
          newPermission.setEmailAddress( user );
        }
        else if( type.equals( "domain" ) )
        {
          newPermission.setDomain( user );
        }
        return drive.permissions().create( fileId, newPermission ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
  }

  /**
   * Deletes the first permission whose email address or domain equals user and returns its id, or
   * returns null when none matches. Only one permission is removed even if several match.
   */
  public String unshareFile( final AccountEntity account, final String fileId, final String user ) throws Exception
  {
    return retryDrive( new RunnableWithResult<String>()
    {
      @Override
      public String run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_SCOPE );
        List<Permission> permissions = drive.permissions().list( fileId ).execute().getPermissions();
        String permissionId = null;
        for( Permission permission : permissions )
        {
          if( permission.getEmailAddress() != null && permission.getEmailAddress().equals( user ) ||
              permission.getDomain() != null && permission.getDomain().equals( user ) )
          {
            permissionId = permission.getId();
            drive.permissions().delete( fileId, permissionId ).setSupportsTeamDrives( true ).execute();
            break;
          }
        }
        return permissionId;
      }
    }, 3 );
  }

  /**
   * Delegates with no target type, so the stored mime type equals the source type.
   */
  public File uploadFile( final AccountEntity account, final String title, final String description, final String uploadFolderId,
                          final byte[] content, final String sourceMimeType ) throws Exception
  {
    return uploadFile( account, title, description, uploadFolderId, content, sourceMimeType, null );

  }

  /**
   * sourceMimeType describes the bytes sent and targetMimeType the file to create. When they
   * differ, for example text/csv into a Google Sheets type, Drive converts the upload. A folder id
   * of null or myDrive places the file in the root.
   */
  public File uploadFile( final AccountEntity account, final String title, final String description, final String uploadFolderId,
                          final byte[] content, final String sourceMimeType, final String targetMimeType ) throws Exception
  {
    return retryDrive( new RunnableWithResult<File>()
    {
      @Override
      public File run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_SCOPE );

        File file = new File();
        file.setName( title );
        file.setDescription( description );
        file.setMimeType( targetMimeType == null ? sourceMimeType : targetMimeType );
        if( uploadFolderId != null && !uploadFolderId.equals( "myDrive" ) )
        {
          file.setParents( Arrays.asList( uploadFolderId ) );
        }

        ByteArrayContent mediaContent = new ByteArrayContent( sourceMimeType, content );

        return drive.files().create( file, mediaContent ).setSupportsTeamDrives( true ).execute();
      }
    }, 3 );
  }

  /**
   * Replaces the name, description and content of an existing file, with the same source and
   * target type rule as uploadFile. It also marks the new head revision to be kept forever.
   */
  public File updateFile( final AccountEntity account, final String title, final String description, final String fileId,
                          final byte[] content, final String sourceMimeType, final String targetMimeType ) throws Exception
  {
    return retryDrive( new RunnableWithResult<File>()
    {
      @Override
      public File run() throws Exception
      {
        Drive drive = getDrive( account, DRIVE_SCOPE );
        File file = new File();
        file.setName( title );
        file.setDescription( description );
        file.setMimeType( targetMimeType == null ? sourceMimeType : targetMimeType );

        ByteArrayContent mediaContent = new ByteArrayContent( sourceMimeType, content );
        Drive.Files.Update update = drive.files().update( fileId, file, mediaContent );
        update.setSupportsTeamDrives( true );
        update.setKeepRevisionForever( true );
        return update.execute();
      }
    }, 3 );
  }

  /**
   * Returns a folder named folderName that the account can see, and creates one in the root with a
   * localized description when none exists.
   */
  public File findOrCreateFolder( final Locale locale, final AccountEntity account, final String folderName ) throws Exception
  {
    return retryDrive( new RunnableWithResult<File>()
    {
      @Override
      public File run() throws Exception
      {
        File ultradoxFolder = null;
        Drive drive = getDrive( account, DRIVE_SCOPE );
        Drive.Files.List list = drive.files().list().setIncludeTeamDriveItems( true ).setSupportsTeamDrives( true );
        // Single quotes are backslash-escaped for the Drive query syntax. The search has no parent
        // condition, so the first match outside the trash anywhere the account can see is reused,
        // and a new folder goes to the root.
        list.setQ( "name = '" + folderName.replace( "'", "\\'" )
            + "' and " + "mimeType = 'application/vnd.google-apps.folder' and trashed = false" );
        List<File> files = list.execute().getFiles();
        if( files.size() > 0 )
        {
          ultradoxFolder = files.get( 0 );
        }
        else
        {
          // createFile runs its own retryDrive, which is nested inside this one.
          ultradoxFolder = createFile( account, folderName,
              MessageManager.getText( "folder", "description", null, locale ),
              "application/vnd.google-apps.folder" );
        }
        return ultradoxFolder;
      }
    }, 3 );
  }

  /**
   * Resolves relativePath against fileId, or the root when fileId is null, one slash-separated
   * element at a time, where .. means the first parent. Returns the id it ends on, or null when an
   * element is missing and createFolders is false. For example, fileId F with path ../out/pdf goes
   * to F's first parent P, then P's child out, then that folder's child pdf.
   */
  public String getRelativeFileId( AccountEntity account, String fileId, String relativePath, boolean createFolders ) throws Exception
  {
    // String concatenation turns a null fileId into the text null inside the key.
    String id = (String) cache.get( RELATIVE_PATH_PREFIX + fileId + "/" + relativePath );
    if( id != null )
    {
      logger.log( AccountLogger.getLogLevel( account, Level.INFO ), AccountLogger.enrichMessage( account, "File id=" + id + " retrieved from cache for path=" + fileId + "/" + relativePath ) );
      return id;
    }

    id = fileId;
    if( id == null )
    {
      // start from root if no file id is given
      id = "root";
    }

    logger.log( AccountLogger.getLogLevel( account, Level.INFO ), AccountLogger.enrichMessage( account, "Fetching file with path=" + relativePath + " relative to file/folder with id=" + id ) );

    String[] pathElements = relativePath.split( "/" );
    // Lookups use the metadata read-only scope, while folder creation goes through createFile with
    // its own client.
    Drive drive = getDrive( account, DRIVE_METADATA_READONLY_SCOPE );
    for( String pathElement : pathElements )
    {
      // The current id is kept as the parent for a folder created when this element is missing.
      String parentId = id;
      // With createFolders true, lookups match folders only, so every missing element, the last
      // one included, is created as a folder under the previous one.
      id = getChildByName( drive, id, pathElement, createFolders );
      if( id == null )
      {
        if( !createFolders )
        {
          logger.log( AccountLogger.getLogLevel( account, Level.WARNING ), AccountLogger.enrichMessage( account, "File not found for relative path=" + relativePath ) );
          return null;
        }
        else
        {
          // create folder
          File folder = createFile( account, pathElement, "", "application/vnd.google-apps.folder", parentId );
          if( folder == null )
          {
            logger.log( AccountLogger.getLogLevel( account, Level.WARNING ), AccountLogger.enrichMessage( account, "Failed to create file/folder with path=" + relativePath ) );
            return null;
          }
          id = folder.getId();
        }
      }
    }
    // cached paths expire since folders can change
    cache.put( RELATIVE_PATH_PREFIX + fileId + "/" + relativePath, id, Expiration.byDeltaSeconds( 5 * 60 ) );
    // Only a fully resolved path reaches the cache, for five minutes; a null result is never
    // cached.
    return id;
  }

  /**
   * Returns the id of the child called name in folder fileId, following a shortcut to its target.
   * For the name .. it returns the first parent of fileId instead. Returns null when nothing
   * matches or fileId has no parents. fetchFolders limits matches to folders.
   */
  public String getChildByName( final Drive drive, final String fileId, String name, boolean fetchFolders ) throws Exception
  {
    logger.log( Level.INFO, "Fetching file with name=" + name + " relative to file/folder with id=" + fileId );
    if( name.equals( ".." ) )
    {
      File file = drive.files().get( fileId ).setSupportsTeamDrives( true ).setFields( "parents" ).execute();
      List<String> parents = file.getParents();
      if( parents != null )
      {
        logger.log( Level.INFO, "Parent requested, returning first parent" );
        // we return only first parent
        return parents.get( 0 );
      }
    }
    else
    {
      // Single quotes are backslash-escaped to keep the Drive query well formed, so it's becomes
      // it\'s.
      name = name.replace( "'", "\\'" );
      String query = "name = '" + name + "' and trashed = false";
      if( fetchFolders )
        query += " and mimeType = 'application/vnd.google-apps.folder'";
      // return only first result
      List<File> children = drive
          .files()
          .list()
          .setIncludeTeamDriveItems( true )
          .setSupportsTeamDrives( true )
          .setQ( "'" + fileId + "' in parents and " + query )
          .setPageSize( 1 )
          .setFields( "files(id,mimeType,shortcutDetails)" )
          .execute()
          .getFiles();
      // pageSize 1 returns at most one child. When several children share the name, this query
      // does not say which one Drive returns.
      if( children.size() == 1 )
      {
        File child = children.get( 0 );
        String childId = child.getId();
        // A shortcut's own id is replaced by its target's id, so resolution continues inside the
        // target.
        if( child.getMimeType().equals( "application/vnd.google-apps.shortcut" ) )
        {
          childId = child.getShortcutDetails().getTargetId();
          logger.log( Level.INFO, "Child with name=" + name + " is shortcut, returning target id=" + childId );
        }
        else
          logger.log( Level.INFO, "Child with name=" + name + " found, returning child id=" + childId );
        return childId;
      }
    }
    return null;
  }

  /**
   * Runs one page of a Drive files query and returns its items, the token for the next page and
   * whether another page exists. query and orderBy use Drive's query syntax, and a null cursor
   * starts at the first page.
   */
  public QueryResult<DriveFile> listFiles( Locale locale, AccountEntity account, String query, String orderBy, String cursor, int pageSize ) throws Exception
  {
    Drive drive = getDrive( account, DRIVE_METADATA_READONLY_SCOPE );
    List<DriveFile> items = new ArrayList<DriveFile>();
    Drive.Files.List request = drive.files().list().setIncludeTeamDriveItems( true ).setSupportsTeamDrives( true ).setPageSize( pageSize ).setQ( query ).setPageToken( cursor )
        .setFields( "nextPageToken,files(id,mimeType,name,description,lastModifyingUser/displayName,modifiedTime)" );
    if( orderBy != null && !orderBy.isEmpty() )
    {
      request.setOrderBy( orderBy );
    }
    FileList response = request.execute();
    List<File> files = response.getFiles();

    for( File file : files )
    {
      items.add( toDriveFile( file ) );
    }
    // A null nextPageToken marks the last page, which gives hasMore false.
    return new QueryResult<DriveFile>( items, response.getNextPageToken(), response.getNextPageToken() != null );
  }

  /**
   * Builds a Drive client authorized for the account with the given scope. A null account, or no
   * stored credential for that scope, raises AccessDeniedException carrying the scope. The
   * drive.rootUrl system property can point requests at another endpoint; without it Drive's
   * default root URL is used.
   */
  public Drive getDrive( AccountEntity account, Scope scope ) throws Exception
  {
    if( account == null )
    {
      throw new AccessDeniedException( "null", "null", "null", new Scope[]
      { scope }, "Account is null 1" );
    }
    Credential credentials = AppCoreServlet.getCredential( account, scope );
    if( credentials == null )
    {
      throw new AccessDeniedException( account.getId(), account.getEmail(), account.getDisplayName(), new Scope[]
      { scope }, "No credentials found for account=" + account.getEmail() + ", scope=" + ( scope == null ? null : scope.getScope() ) );
    }
    return new Drive.Builder( TRANSPORT, JSON_FACTORY, setHttpTimeout( credentials ) ).setRootUrl( System.getProperty( "drive.rootUrl", Drive.DEFAULT_ROOT_URL ) ).setApplicationName( getApplicationName() ).build();
  }

  /**
   * Makes the same checks as getDrive, always with DRIVE_FILE_SCOPE, and builds a DriveRealtime
   * client with no root URL override.
   */
  public DriveRealtime getDriveRealtime( AccountEntity account ) throws Exception
  {
    if( account == null )
    {
      throw new AccessDeniedException( "null", "null", "null", new Scope[0], "Account is null 2" );
    }
    Credential credentials = AppCoreServlet.getCredential( account, DRIVE_FILE_SCOPE );
    if( credentials == null )
    {
      throw new AccessDeniedException( account.getId(), account.getEmail(), account.getDisplayName(), new Scope[]
      { DRIVE_FILE_SCOPE }, "No credentials found for account=" + account.getEmail() + ", scope=" + DRIVE_FILE_SCOPE.getScope() );
    }
    return new DriveRealtime.Builder( TRANSPORT, JSON_FACTORY, setHttpTimeout( credentials ) ).setApplicationName(
        getApplicationName() ).build();
  }

  /**
   * Appends chatMessage to the Chat entity of fileId, keeps at most 25 messages and refreshes the
   * memcache copy.
   */
  public void sendChatMessage( Locale locale, AccountEntity account, final String fileId, final ChatMessage chatMessage ) throws Exception
  {
    // Read and write run in one transaction, again when another message was stored in between, so
    // messages sent at the same time are all kept.
    retry( new Runnable()
    {
      @Override
      public void run() throws Exception
      {
        Transaction transaction = datastore.beginTransaction();
        try
        {
          ChatEntity chatEntity;
          List<ChatMessage> messages = null;
          try
          {
            // Reading inside the transaction puts the entity under optimistic locking, so a
            // concurrent commit to it makes this commit fail.
            chatEntity = new ChatEntity( datastore.get( transaction, KeyFactory.createKey( "Chat", fileId ) ) );
            messages = chatEntity.getMessages();
          }
          catch( EntityNotFoundException e )
          {
            // For the file's first message, a new entity keyed by fileId is made.
            chatEntity = new ChatEntity( new Entity( KeyFactory.createKey( "Chat", fileId ) ) );
          }

          chatEntity.setTimestamp( System.currentTimeMillis() );

          if( messages == null )
            messages = new ArrayList<ChatMessage>();

          messages.add( chatMessage );

          // Keeps the newest 25: with 25 stored, adding one makes 26, and the oldest at index 0 is
          // dropped to get back to 25.
          if( messages.size() > 25 )
          {
            messages.remove( 0 );
          }

          chatEntity.setMessages( messages );
          datastore.put( transaction, chatEntity.getEntity() );
          transaction.commit();
          // The cache is written only after a successful commit, so a failed commit leaves the
          // cached list as it was.
          cache.put( MESSAGES_PREFIX + fileId, messages );
        }
        finally
        {
          // A failed commit, or an exception before the commit, leaves the transaction active, and
          // this rollback releases it before the exception leaves run.
          if( transaction.isActive() )
          {
            transaction.rollback();
          }
        }
      }
    }, 3 );
  }

  /**
   * Returns the messages of fileId whose timestamps are strictly after timestamp, in stored order
   * with the oldest first, or an empty list when the file has no chat. A message with exactly that
   * timestamp is excluded, so passing the time of the last message already held returns only newer
   * ones.
   */
  public List<ChatMessage> getChatMessages( Locale locale, AccountEntity account, final String fileId, Date timestamp )
  {
    List<ChatMessage> filteredMessages = new ArrayList<ChatMessage>();
    // Get messages from cache
    List<ChatMessage> chatMessages = (List<ChatMessage>) cache.get( MESSAGES_PREFIX + fileId );
    // If nothing found in cache then retrieve messages from database
    if( chatMessages == null )
    {
      ChatEntity chatEntity;
      try
      {
        // On a cache miss the datastore copy is read outside any transaction and cached with no
        // expiry.
        chatEntity = new ChatEntity( datastore.get( KeyFactory.createKey( "Chat", fileId ) ) );
        chatMessages = chatEntity.getMessages();
        cache.put( MESSAGES_PREFIX + fileId, chatMessages );
      }
      catch( EntityNotFoundException e )
      {
        return filteredMessages;
      }
    }

    // Filter in only the messages that were received after timestamp
    for( ChatMessage chatMessage : chatMessages )
    {
      if( chatMessage.getTimestamp().after( timestamp ) )
        filteredMessages.add( chatMessage );
    }

    return filteredMessages;
  }

  /**
   * Sets the name and description of fileId and caches the resulting DriveFile under f: plus
   * fileId.
   */
  public void rename( Locale locale, final AccountEntity account, final String fileId, final String name,
                      final String description ) throws Exception
  {
    retryDrive( new Runnable()
    {
      @Override
      public void run() throws Exception
      {
        logger.log( AccountLogger.getLogLevel( account, Level.INFO ), AccountLogger.enrichMessage( account,
            "Renaming file=" + fileId + " to name=" + name ) );
        Drive drive = getDrive( account, DRIVE_FILE_SCOPE );
        File file = new File();
        file.setName( name );
        file.setDescription( description );
        // The cached DriveFile is built from Drive's update response, limited to the listed
        // fields, so it holds the name as Drive stored it.
        cache.put( FILE_PREFIX + fileId, toDriveFile( drive
            .files()
            .update( fileId, file )
            .setFields( "id,mimeType,name,description,lastModifyingUser/displayName,modifiedTime" )
            .setSupportsTeamDrives( true )
            .execute() ) );
      }
    }, 3 );
  }

  /**
   * Moves fileId into selectedFolderId by removing every current parent in the same update that
   * adds the new one. For example, parents A and B give removeParents A,B. This runs once and not
   * through retryDrive.
   */
  public void moveToFolder( Locale locale, AccountEntity account, String fileId, String selectedFolderId ) throws Exception
  {
    Drive drive = getDrive( account, DRIVE_SCOPE );
    // The parents are read first because removeParents needs their ids.
    File file = drive.files().get( fileId ).setSupportsTeamDrives( true ).setFields( "parents" ).execute();

    StringBuilder previousParents = new StringBuilder();
    for( String parent : file.getParents() )
    {
      if( previousParents.length() > 0 )
        previousParents.append( ',' );
      previousParents.append( parent );
    }
    // A null File body means only the parents change, through the add and remove parameters.
    file = drive
        .files()
        .update( fileId, null )
        .setAddParents( selectedFolderId )
        .setRemoveParents( previousParents.toString() )
        .setFields( "id, parents" )
        .execute();
  }

  /**
   * Sends the event to the pages of the file, which listen on the file's channel.
   */
  public void sendFileEvent( String fileId, TaskEvent event )
  {
    sendEvent( "presence-" + fileId, event );
  }

  /**
   * Returns the Command entities under ancestor key whose c property equals compound, sorted by ts
   * in the chosen direction, each wrapped in a CommandEntity with gson. Because the query has an
   * ancestor, the datastore answers it with strong consistency.
   */
  public List<CommandEntity> getCompoundCommands( Key key, String compound, boolean ascending, Gson gson )
  {
    List<CommandEntity> commandEntities = new ArrayList<CommandEntity>();
    Query query = new Query( "Command", key );
    query.setFilter( Query.FilterOperator.EQUAL.of( "c", compound ) );
    query.addSort( "ts", ascending ? Query.SortDirection.ASCENDING : Query.SortDirection.DESCENDING );
    final QueryResultList<Entity> entities = datastore.prepare( query )
        .asQueryResultList( FetchOptions.Builder.withDefaults() );

    for( Entity entity : entities )
    {
      commandEntities.add( new CommandEntity( entity, gson ) );
    }
    return commandEntities;
  }

  /**
   * Finds the command to undo or redo for the account under parent. For undo it takes the latest
   * command by that actor (a equals the email) with ts below timestamp, and for redo the earliest
   * with ts above it. Commands in compound are passed over, so the compound counts as one step.
   * Example: ts 10, 20 and 30 with 30 in compound X, undo from 35 with X skips 30 and returns the
   * key of 20.
   */
  public String findCommandKey( String fileId, AccountEntity account, Key parent, String compound, long timestamp, boolean undo )
  {
    Query query = new Query( "Command", parent );
    final Query.Filter actorFilter, timestampFilter;
    if( undo )
    {
      actorFilter = Query.FilterOperator.EQUAL.of( "a", account.getEmail() );
      timestampFilter = Query.FilterOperator.LESS_THAN.of( "ts", timestamp );
      query.setFilter( Query.CompositeFilterOperator.and( actorFilter, timestampFilter ) ).addSort( "ts",
          Query.SortDirection.DESCENDING );
    }
    else
    {
      actorFilter = Query.FilterOperator.EQUAL.of( "a", account.getEmail() );
      timestampFilter = Query.FilterOperator.GREATER_THAN.of( "ts", timestamp );
      query.setFilter( Query.CompositeFilterOperator.and( actorFilter, timestampFilter ) ).addSort( "ts",
          Query.SortDirection.ASCENDING );
    }

    List<Entity> entities = datastore.prepare( query ).asList( FetchOptions.Builder.withDefaults() );
    if( entities != null && entities.size() > 0 )
    {
      // skip commands that belong to the given compound
      for( Entity entity : entities )
      {
        String compoundCommand = (String) entity.getProperty( "c" );
        if( compoundCommand != null && compoundCommand.equals( compound ) )
          continue;
        // In query order, the first command outside compound is the nearest one in the chosen
        // direction; its key is returned in string form.
        return KeyFactory.keyToString( entity.getKey() );
      }
    }
    return null;
  }

  /**
   * Deletes every Command under parent whose a property equals actor. The keys-only query fetched
   * in chunks of 500 loads no entity bodies, and all keys are then deleted in one batch call.
   */
  public void clearCommands( String actor, Key parent )
  {
    Query query = new Query( "Command", parent );
    query.setFilter( Query.FilterOperator.EQUAL.of( "a", actor ) );
    query.setKeysOnly();
    List<Key> keys = new ArrayList<Key>();
    Iterable<Entity> entities = datastore.prepare( query ).asIterable( FetchOptions.Builder.withChunkSize( 500 ) );
    for( Entity entity : entities )
    {
      keys.add( entity.getKey() );
    }
    datastore.delete( keys );
  }

  /**
   * Sends the events of the account's Drive changes since the token (the stored one when none is
   * given) to the changed files' channels, and stores the token of the next changes.
   */
  public void processChanges( Locale locale, AccountEntity account, String changePageToken ) throws Exception
  {
    // A null token on entry, with none passed and none stored, processes nothing, and the loop
    // ends once Drive returns no nextPageToken.
    Drive drive = getDrive( account, DRIVE_METADATA_READONLY_SCOPE );
    String pageToken = changePageToken != null ? changePageToken : account.getChangePageToken();
    while( pageToken != null )
    {
      ChangeList changes = drive.changes().list( pageToken ).setIncludeRemoved( true ).setSupportsTeamDrives( true )
          .setFields( "nextPageToken,newStartPageToken,changes(fileId,removed,file(trashed,modifiedTime))" ).execute();
      for( Change change : changes.getChanges() )
      {
        String fileId = change.getFileId();
        // A removed change may come without a file, so removed is tested first, and the
        // short-circuit keeps getFile from being read for it.
        boolean removed = Boolean.TRUE.equals( change.getRemoved() );
        if( removed || Boolean.TRUE.equals( change.getFile().getTrashed() ) )
        {
          // The trashed event is sent with true and with the removed flag, so a removal and a
          // trashing both reach the channel.
          sendFileEvent( fileId, new FileTrashedEvent( fileId, true, removed ) );
        }
        else
        {
          // For a file that is neither removed nor trashed, an event with trashed false goes
          // first, then a change event with Drive's modified time.
          sendFileEvent( fileId, new FileTrashedEvent( fileId, false, false ) );
          sendFileEvent( fileId, new FileChangedEvent( new Date( change.getFile().getModifiedTime().getValue() ) ) );
        }
      }
      // newStartPageToken appears only on the last page. It is stored on the account and
      // persisted, so a later call without a token resumes after these changes.
      if( changes.getNewStartPageToken() != null )
      {
        account.setChangePageToken( changes.getNewStartPageToken() );
        put( account );
      }
      pageToken = changes.getNextPageToken();
    }
  }

  /**
   * Both lastModifyingUser and modifiedTime have to be among the fields requested for file,
   * because they are dereferenced here without a null check.
   */
  protected DriveFile toDriveFile( File file )
  {
    return new DriveFile( file.getId(), file.getLastModifyingUser().getDisplayName(), file.getMimeType(),
        file.getName(), file.getDescription(), file.getThumbnailLink(),
        new Date( file.getModifiedTime().getValue() ) );
  }

  /**
   * Fills a DriveFileRevision from createDriveFileRevision with the fields that getRevisions and
   * getRevision request; keepForever becomes the pinned flag.
   */
  protected DriveFileRevision toDriveFileRevision( AccountEntity account, Drive drive, String fileId, Revision revision ) throws Exception
  {
    DriveFileRevision driveFileRevision = createDriveFileRevision();
    User lastModifyingUser = revision.getLastModifyingUser();
    driveFileRevision.setUserDisplayName( lastModifyingUser.getDisplayName() );
    driveFileRevision.setUserPhotoUrl( lastModifyingUser.getPhotoLink() );
    driveFileRevision.setFileSize( revision.getSize() );
    driveFileRevision.setId( revision.getId() );
    driveFileRevision.setPinned( revision.getKeepForever() );
    driveFileRevision.setModifiedDate( revision.getModifiedTime().getValue() );
    return driveFileRevision;
  }

  /**
   * Factory for the revision object; a subclass can override it to return a subtype, which
   * toDriveFileRevision then fills.
   */
  protected DriveFileRevision createDriveFileRevision()
  {
    return new DriveFileRevision();
  }

  /**
   * Returns the text to store for fileId. This version returns null, which makes save(Locale, ...)
   * write nothing and return null.
   */
  protected String toFileContent( Locale locale, AccountEntity account, String fileId ) throws Exception
  {
    return null;
  }
}
