-- Database schema of the server, database version 2.0.26 (H2).
-- The connection string runs this script on every connection it opens, so each statement may
-- run again on a database that already holds it.

CREATE TABLE IF NOT EXISTS PxVersion (
  Version VARCHAR(20) NOT NULL,
  InstallTime TIMESTAMP NOT NULL
);
INSERT INTO PxVersion (Version, InstallTime)
  SELECT '2.0.26', TIMESTAMP '2026-01-01 00:00:00' WHERE NOT EXISTS (SELECT 1 FROM PxVersion);

CREATE TABLE IF NOT EXISTS PxIdentity (
  TableName VARCHAR(64) NOT NULL PRIMARY KEY,
  NextIdent INT NOT NULL,
  IdentIncrement INT NOT NULL
);
INSERT INTO PxIdentity (TableName, NextIdent, IdentIncrement)
  SELECT v.TableName, 1, 1
  FROM (VALUES ('PxUser'), ('PxSession'), ('PxImage'), ('PxPrintPage'), ('PxAlbum'), ('PxAlbumPage'),
    ('PxOrder'), ('PxOrderItem'))
    AS v(TableName)
  WHERE v.TableName NOT IN (SELECT TableName FROM PxIdentity);

CREATE TABLE IF NOT EXISTS PxUser (
  UserID INT NOT NULL PRIMARY KEY,
  PartnerCode VARCHAR(32) NOT NULL,
  PartnerUserID VARCHAR(255) NOT NULL,
  DateCreated TIMESTAMP,
  EditCount INT DEFAULT 0 NOT NULL,
  PrintCount INT DEFAULT 0 NOT NULL,
  ImageVaultXML CLOB,
  UNIQUE (PartnerCode, PartnerUserID)
);

CREATE TABLE IF NOT EXISTS PxSession (
  SessionID VARCHAR(12) NOT NULL PRIMARY KEY,
  UserID INT,
  ImageID VARCHAR(12),
  SessionTime TIMESTAMP,
  JournalAsc CLOB,
  RenderPixelWidth INT DEFAULT 0 NOT NULL,
  RenderPixelHeight INT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS PxImage (
  ImageID VARCHAR(12) NOT NULL PRIMARY KEY,
  ImageURL VARCHAR(2048) NOT NULL
);
CREATE INDEX IF NOT EXISTS PxImageURL ON PxImage (ImageURL);

CREATE TABLE IF NOT EXISTS PxPrintProduct (
  ProductID INT NOT NULL PRIMARY KEY,
  PrintFulfillerID VARCHAR(64),
  ProductCode VARCHAR(64),
  ProductDescription VARCHAR(255),
  ProductCategory VARCHAR(64),
  ProductSubCategory VARCHAR(64),
  SuggestedPrice REAL,
  NetCost REAL,
  PrintWidth REAL,
  PrintHeight REAL,
  MinimumResolution INT,
  RenderFileFormat VARCHAR(16),
  PreviewImage VARCHAR(255),
  CanRotate INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS PxPrintLayout (
  LayoutID INT NOT NULL PRIMARY KEY,
  LayoutPath VARCHAR(255),
  LayoutDescription VARCHAR(255),
  ProductID INT,
  LayoutPixelWidth INT,
  LayoutPixelHeight INT
);

CREATE TABLE IF NOT EXISTS PxPrintPage (
  PrintPageID VARCHAR(12) NOT NULL PRIMARY KEY,
  LayoutID INT,
  LayoutXML CLOB,
  RefID VARCHAR(12),
  RefNum INT,
  LastModified TIMESTAMP
);
CREATE INDEX IF NOT EXISTS PxPrintPageRef ON PxPrintPage (RefID, RefNum);

-- UserID is read and written as a string.
CREATE TABLE IF NOT EXISTS PxAlbum (
  AlbumID VARCHAR(12) NOT NULL PRIMARY KEY,
  UserID VARCHAR(255),
  ProductID INT,
  Description VARCHAR(1000),
  Status INT DEFAULT 0 NOT NULL,
  CoverType VARCHAR(64),
  CoverColor VARCHAR(64),
  Lamination INT DEFAULT 0 NOT NULL,
  SlipCase INT DEFAULT 0 NOT NULL,
  AccessTime TIMESTAMP,
  OrderItemID VARCHAR(32),
  RenderOptions INT DEFAULT 0 NOT NULL,
  PrintOptions INT DEFAULT 0 NOT NULL,
  MinImageResolution INT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS PxAlbumPage (
  AlbumPageID VARCHAR(12) NOT NULL PRIMARY KEY,
  PrintPageID VARCHAR(12),
  AlbumID VARCHAR(12),
  SortOrder INT
);

CREATE TABLE IF NOT EXISTS PxAlbumPackage (
  PackageID INT NOT NULL PRIMARY KEY,
  PackageList VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS PxCalendarHoliday (
  Category VARCHAR(64) NOT NULL,
  EventDate VARCHAR(16) NOT NULL,
  EventText VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS PxPartnerProperty (
  PartnerCode VARCHAR(32) NOT NULL,
  PropertyName VARCHAR(255) NOT NULL,
  PropertyValue VARCHAR(4000),
  PRIMARY KEY (PartnerCode, PropertyName)
);

CREATE TABLE IF NOT EXISTS PxPartnerSite (
  PartnerCode VARCHAR(32) NOT NULL PRIMARY KEY,
  SiteKey VARCHAR(4000)
);

-- The partner table of older versions, read by WebServer.psp?Cmd=UpdatePartnerTableTo1_0_13.
CREATE TABLE IF NOT EXISTS PxPartner (
  PartnerCode VARCHAR(32) NOT NULL PRIMARY KEY,
  SaveURL VARCHAR(1024),
  PrintPagesURL VARCHAR(1024),
  PrintPageRefURL VARCHAR(1024),
  AlbumOrderURL VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS PxLogEntry (
  LogTime BIGINT NOT NULL PRIMARY KEY,
  LogText CLOB
);

CREATE TABLE IF NOT EXISTS PxException (
  ExTime BIGINT NOT NULL,
  ExWhat CLOB
);
CREATE INDEX IF NOT EXISTS PxExceptionTime ON PxException (ExTime);

-- The order tables; order and item ids are the numbers nextId gives, as strings.
CREATE TABLE IF NOT EXISTS PxOrder (
  OrderID VARCHAR(32) NOT NULL PRIMARY KEY,
  PartnerUserID VARCHAR(255),
  Status INT DEFAULT 0 NOT NULL,
  Phone VARCHAR(64),
  FirstName VARCHAR(255),
  MiddleName VARCHAR(255),
  LastName VARCHAR(255),
  Company VARCHAR(255),
  Address1 VARCHAR(255),
  Address2 VARCHAR(255),
  City VARCHAR(255),
  State VARCHAR(64),
  Zip VARCHAR(32),
  Country VARCHAR(64),
  EmailAddress VARCHAR(255),
  Partner VARCHAR(32),
  PartnerOrderID VARCHAR(255),
  Comments VARCHAR(4000),
  ShippingMethod VARCHAR(64),
  ShippingCost INT DEFAULT 0 NOT NULL,
  ShippingWeight INT DEFAULT 0 NOT NULL,
  SubTotal INT DEFAULT 0 NOT NULL,
  SalesTax INT DEFAULT 0 NOT NULL,
  GrandTotal INT DEFAULT 0 NOT NULL,
  DateOpen TIMESTAMP,
  DateComplete TIMESTAMP
);

-- AlbumID is set for an album item, PrintPageID for a print item.
CREATE TABLE IF NOT EXISTS PxOrderItem (
  OrderItemID VARCHAR(32) NOT NULL PRIMARY KEY,
  OrderID VARCHAR(32),
  AlbumID VARCHAR(12),
  PrintPageID VARCHAR(12),
  ProductID INT,
  Quantity INT DEFAULT 0 NOT NULL,
  Price INT DEFAULT 0 NOT NULL,
  Status INT DEFAULT 0 NOT NULL,
  PartnerOrderItemID VARCHAR(255),
  FulfillerOrderID VARCHAR(255),
  TrackingNumber VARCHAR(255),
  Shipper VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS PxOrderItemOrder ON PxOrderItem (OrderID);
CREATE INDEX IF NOT EXISTS PxOrderItemAlbum ON PxOrderItem (AlbumID);

CREATE TABLE IF NOT EXISTS PxOrderItemStatus (
  OrderItemID VARCHAR(32) NOT NULL,
  Status INT NOT NULL,
  Comment VARCHAR(4000),
  UpdateTime TIMESTAMP NOT NULL
);
CREATE INDEX IF NOT EXISTS PxOrderItemStatusItem ON PxOrderItemStatus (OrderItemID, UpdateTime);

-- Albums, calendars and cards: a photo book, a wall calendar and a greeting card, their
-- layouts (files at the top of the layouts folder), packages (layout id, background, ...; a card's is
-- cover, unused, greeting) and a holiday set.
MERGE INTO PxPrintProduct (ProductID, PrintFulfillerID, ProductCode, ProductDescription, ProductCategory,
  ProductSubCategory, SuggestedPrice, NetCost, PrintWidth, PrintHeight, MinimumResolution, RenderFileFormat,
  PreviewImage, CanRotate) KEY (ProductID) VALUES
  (10, 'printlab', 'BOOK8', 'Photo book 8x8', 'ALBUM', '', 29.95, 12.50, 8, 8, 150, 'JPEG', '', 0),
  (11, 'printlab', 'CAL11', 'Wall calendar 8.5x11', 'CALNDR', '', 19.95, 8.00, 8.5, 11, 150, 'JPEG', '', 0),
  (12, 'printlab', 'CARD57', 'Greeting card 5x7', 'CARD', '', 3.95, 1.20, 5, 7, 150, 'JPEG', '', 0);
MERGE INTO PxPrintLayout (LayoutID, LayoutPath, LayoutDescription, ProductID, LayoutPixelWidth, LayoutPixelHeight)
  KEY (LayoutID) VALUES
  (100, 'albumcover.xdf', 'Book cover', 10, 800, 800),
  (101, 'albumpage1.xdf', 'Book page, one picture', 10, 800, 800),
  (102, 'albumpage2.xdf', 'Book page, two pictures', 10, 800, 800),
  (110, 'calendarcover.xdf', 'Calendar cover', 11, 850, 1100),
  (111, 'calendarmonth.xdf', 'Calendar month', 11, 850, 1100),
  (120, 'cardcover.xdf', 'Card outside', 12, 500, 700),
  (121, 'cardgreeting.xdf', 'Card inside', 12, 500, 700);
MERGE INTO PxAlbumPackage (PackageID, PackageList) KEY (PackageID) VALUES
  (10, '100,,101,,101,,102'),
  (11, '110,,111'),
  (12, '120,,121');
MERGE INTO PxCalendarHoliday (Category, EventDate, EventText) KEY (Category, EventDate) VALUES
  ('US', '1/1', 'New Year''s Day'),
  ('US', '7/4', 'Independence Day'),
  ('US', '11/27/2008', 'Thanksgiving'),
  ('US', '12/25', 'Christmas Day');
-- The sample partner demo: the pages its wizards and print pages go to, its cart page, and the
-- prices and shipping PxDefaultCalculator reads (amounts in dollars; see that class).
MERGE INTO PxPartnerProperty (PartnerCode, PropertyName, PropertyValue) KEY (PartnerCode, PropertyName) VALUES
  ('demo', 'InstantAlbumLayouts', '101,101,102'),
  ('demo', 'PrintPageRefURL', '***ServerURL***Album.psp?Cmd=AddPrintPages&User=***User***&Partner=***Partner***'),
  ('demo', 'PrintPagesURL', '***ServerURL***Album.psp?Cmd=ProcessAlbum&User=***User***&Partner=***Partner***'),
  ('demo', 'AlbumOrderURL', 'https://www.example.com/cart?AlbumID=***AlbumID***'),
  ('demo', 'ALBUM.PricingTable', 'Photo book 8x8: 29.95 for 20 pages, 0.75 each further page'),
  ('demo', 'ALBUM.BasePages', '20'),
  ('demo', 'ALBUM.AdditionalPagePrice', '0.75'),
  ('demo', 'ALBUM.LaminationPrice', '5.00'),
  ('demo', 'ALBUM.SlipCasePrice', '12.00'),
  ('demo', 'ALBUM.LeatherPrice', '15.00'),
  ('demo', 'ALBUM.SoftBoundPrice', '-5.00'),
  ('demo', 'ALBUM.ExtraBookDiscount', '10'),
  ('demo', 'ALBUM.ShippingWeight', '32'),
  ('demo', 'CALNDR.MiniCalPrice', '9.99'),
  ('demo', 'CALNDR.ShippingWeight', '16'),
  ('demo', 'CARD.ShippingWeight', '2'),
  ('demo', 'ShipMethods', 'STD,EXP'),
  ('demo', 'ShipMethods.CAN', 'INTL'),
  ('demo', 'ShippingCost.STD', '5.95,1.00'),
  ('demo', 'ShippingCost.EXP', '14.95,3.00'),
  ('demo', 'ShippingCost.INTL', '24.95,5.00'),
  ('demo', 'SalesTax.CA', '7.25');

-- The print product and the print-page layouts (files at the top of the layouts folder).
MERGE INTO PxPrintProduct (ProductID, PrintFulfillerID, ProductCode, ProductDescription,
  ProductCategory, SuggestedPrice, NetCost, PrintWidth, PrintHeight, MinimumResolution,
  RenderFileFormat, CanRotate)
  KEY (ProductID) VALUES (1, 'printlab', 'P4X6', '4x6 print', 'Print', 0.49, 0.19, 6, 4, 150, 'JPEG', 1);
MERGE INTO PxPrintLayout (LayoutID, LayoutPath, LayoutDescription, ProductID, LayoutPixelWidth,
  LayoutPixelHeight)
  KEY (LayoutID) VALUES (1, 'photo4x6.xdf', 'One photo with caption', 1, 1800, 1200),
  (2, 'two4x6.xdf', 'Two photos', 1, 1800, 1200);
