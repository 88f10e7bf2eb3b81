/*
 * Catalogues the courier tracking backends this program knows about. Each constant pairs a
 * TrackingService instance with a display label and, for some couriers, a case-insensitive regular
 * expression describing that courier's tracking-number format. The enum constants are built once
 * when the enum class is initialised, so each service object is a single shared instance. A caller
 * can walk values() and call matches() to find which providers accept a given tracking number,
 * then use getService() on a chosen constant. Constants built without a pattern never match.
 * Several constants share the same pattern, so one number can match more than one provider.
 */
package br.com.callanix.trackpack.tracking;

import br.com.callanix.trackpack.tracking.courrier.A1Amazon;
import br.com.callanix.trackpack.tracking.courrier.ACSCourier;
import br.com.callanix.trackpack.tracking.courrier.AFLWiz;
import br.com.callanix.trackpack.tracking.courrier.ASM;
import br.com.callanix.trackpack.tracking.courrier.Air21;
import br.com.callanix.trackpack.tracking.courrier.AnPost;
import br.com.callanix.trackpack.tracking.courrier.Aramex;
import br.com.callanix.trackpack.tracking.courrier.AustraliaPost;
import br.com.callanix.trackpack.tracking.courrier.AustralianAirExpress;
import br.com.callanix.trackpack.tracking.courrier.AustrianPost;
import br.com.callanix.trackpack.tracking.courrier.AzulCargo;
import br.com.callanix.trackpack.tracking.courrier.BPost;
import br.com.callanix.trackpack.tracking.courrier.BRTIT;
import br.com.callanix.trackpack.tracking.courrier.BelPostEMS;
import br.com.callanix.trackpack.tracking.courrier.BlueDart;
import br.com.callanix.trackpack.tracking.courrier.BulgariaPost;
import br.com.callanix.trackpack.tracking.courrier.CTTPortugal;
import br.com.callanix.trackpack.tracking.courrier.CanadaPost;
import br.com.callanix.trackpack.tracking.courrier.ChinaPost;
import br.com.callanix.trackpack.tracking.courrier.ChronoPost;
import br.com.callanix.trackpack.tracking.courrier.ChronoPostPortugal;
import br.com.callanix.trackpack.tracking.courrier.ChunghwaPost;
import br.com.callanix.trackpack.tracking.courrier.CityLinkExpress;
import br.com.callanix.trackpack.tracking.courrier.CityLinkUK;
import br.com.callanix.trackpack.tracking.courrier.CollectPlus;
import br.com.callanix.trackpack.tracking.courrier.Correios;
import br.com.callanix.trackpack.tracking.courrier.CorreoArgentino;
import br.com.callanix.trackpack.tracking.courrier.CorreoParaguayo;
import br.com.callanix.trackpack.tracking.courrier.CorreosChile;
import br.com.callanix.trackpack.tracking.courrier.CorreosEspanha;
import br.com.callanix.trackpack.tracking.courrier.CorreosMexico;
import br.com.callanix.trackpack.tracking.courrier.CourierPost;
import br.com.callanix.trackpack.tracking.courrier.CroatiaPost;
import br.com.callanix.trackpack.tracking.courrier.CyprusPost;
import br.com.callanix.trackpack.tracking.courrier.DHL;
import br.com.callanix.trackpack.tracking.courrier.DHLBrasil;
import br.com.callanix.trackpack.tracking.courrier.DHLEspanha;
import br.com.callanix.trackpack.tracking.courrier.DHLForYou;
import br.com.callanix.trackpack.tracking.courrier.DHLFrance;
import br.com.callanix.trackpack.tracking.courrier.DHLGermany;
import br.com.callanix.trackpack.tracking.courrier.DHLGlobalMail;
import br.com.callanix.trackpack.tracking.courrier.DHLServicePoint;
import br.com.callanix.trackpack.tracking.courrier.DPD;
import br.com.callanix.trackpack.tracking.courrier.DPDUK;
import br.com.callanix.trackpack.tracking.courrier.DTDCIndiaDomestic;
import br.com.callanix.trackpack.tracking.courrier.DTDCIndiaInternational;
import br.com.callanix.trackpack.tracking.courrier.DanmarkPost;
import br.com.callanix.trackpack.tracking.courrier.Delhivery;
import br.com.callanix.trackpack.tracking.courrier.DeutschePost;
import br.com.callanix.trackpack.tracking.courrier.DicomExpress;
import br.com.callanix.trackpack.tracking.courrier.DirectLog;
import br.com.callanix.trackpack.tracking.courrier.EMSChina;
import br.com.callanix.trackpack.tracking.courrier.EMSIndonesianPost;
import br.com.callanix.trackpack.tracking.courrier.ESpeedPost;
import br.com.callanix.trackpack.tracking.courrier.EltaGreece;
import br.com.callanix.trackpack.tracking.courrier.EmiratesPostEMS;
import br.com.callanix.trackpack.tracking.courrier.Envialia;
import br.com.callanix.trackpack.tracking.courrier.EstafetaMexico;
import br.com.callanix.trackpack.tracking.courrier.FastwayCouriersAustralia;
import br.com.callanix.trackpack.tracking.courrier.FastwayCouriersIreland;
import br.com.callanix.trackpack.tracking.courrier.FastwayCouriersNewZealand;
import br.com.callanix.trackpack.tracking.courrier.FedEx;
import br.com.callanix.trackpack.tracking.courrier.FedExUK;
import br.com.callanix.trackpack.tracking.courrier.FijiPost;
import br.com.callanix.trackpack.tracking.courrier.FirstFlight;
import br.com.callanix.trackpack.tracking.courrier.FlipKart;
import br.com.callanix.trackpack.tracking.courrier.Flyking;
import br.com.callanix.trackpack.tracking.courrier.FlytExpress;
import br.com.callanix.trackpack.tracking.courrier.FourPX;
import br.com.callanix.trackpack.tracking.courrier.GLSGroup;
import br.com.callanix.trackpack.tracking.courrier.GMSExpress;
import br.com.callanix.trackpack.tracking.courrier.GlobeFlight;
import br.com.callanix.trackpack.tracking.courrier.GolLog;
import br.com.callanix.trackpack.tracking.courrier.Halcourier;
import br.com.callanix.trackpack.tracking.courrier.HellenicPost;
import br.com.callanix.trackpack.tracking.courrier.Hermes;
import br.com.callanix.trackpack.tracking.courrier.HermesUK;
import br.com.callanix.trackpack.tracking.courrier.HomeDeliveryNetwork;
import br.com.callanix.trackpack.tracking.courrier.HongKongPost;
import br.com.callanix.trackpack.tracking.courrier.ICCWorld;
import br.com.callanix.trackpack.tracking.courrier.IParcel;
import br.com.callanix.trackpack.tracking.courrier.IndiaPost;
import br.com.callanix.trackpack.tracking.courrier.IndiaPostInternational;
import br.com.callanix.trackpack.tracking.courrier.IndianCourier;
import br.com.callanix.trackpack.tracking.courrier.InterlinkExpress;
import br.com.callanix.trackpack.tracking.courrier.IntlBridge;
import br.com.callanix.trackpack.tracking.courrier.IsraelPost;
import br.com.callanix.trackpack.tracking.courrier.JNE;
import br.com.callanix.trackpack.tracking.courrier.JadLog;
import br.com.callanix.trackpack.tracking.courrier.JapanPost;
import br.com.callanix.trackpack.tracking.courrier.Kangaroo;
import br.com.callanix.trackpack.tracking.courrier.KialaFrance;
import br.com.callanix.trackpack.tracking.courrier.KoreaPost;
import br.com.callanix.trackpack.tracking.courrier.KuronekoYamato;
import br.com.callanix.trackpack.tracking.courrier.LBCExpress;
import br.com.callanix.trackpack.tracking.courrier.LaPosteCourrierSuivi;
import br.com.callanix.trackpack.tracking.courrier.LaserShip;
import br.com.callanix.trackpack.tracking.courrier.LatvijasPasts;
import br.com.callanix.trackpack.tracking.courrier.LietuvosPastas;
import br.com.callanix.trackpack.tracking.courrier.MRW;
import br.com.callanix.trackpack.tracking.courrier.MultiPack;
import br.com.callanix.trackpack.tracking.courrier.Nacex;
import br.com.callanix.trackpack.tracking.courrier.NewZealandCouriers;
import br.com.callanix.trackpack.tracking.courrier.NewZealandPost;
import br.com.callanix.trackpack.tracking.courrier.OnTrac;
import br.com.callanix.trackpack.tracking.courrier.OverniteExpress;
import br.com.callanix.trackpack.tracking.courrier.POSLaju;
import br.com.callanix.trackpack.tracking.courrier.POSMalaysia;
import br.com.callanix.trackpack.tracking.courrier.PTT;
import br.com.callanix.trackpack.tracking.courrier.Parcel2Go;
import br.com.callanix.trackpack.tracking.courrier.ParcelForce;
import br.com.callanix.trackpack.tracking.courrier.PolarExpress;
import br.com.callanix.trackpack.tracking.courrier.PostClubUSA;
import br.com.callanix.trackpack.tracking.courrier.PostNL;
import br.com.callanix.trackpack.tracking.courrier.PostNLIntl;
import br.com.callanix.trackpack.tracking.courrier.PostaRomana;
import br.com.callanix.trackpack.tracking.courrier.PosteItalianeRaccomandata;
import br.com.callanix.trackpack.tracking.courrier.PostenNorway;
import br.com.callanix.trackpack.tracking.courrier.PostenSE;
import br.com.callanix.trackpack.tracking.courrier.Prestige;
import br.com.callanix.trackpack.tracking.courrier.Purolator;
import br.com.callanix.trackpack.tracking.courrier.RoyalMail;
import br.com.callanix.trackpack.tracking.courrier.RussianPost;
import br.com.callanix.trackpack.tracking.courrier.SagawaExpress;
import br.com.callanix.trackpack.tracking.courrier.Saia;
import br.com.callanix.trackpack.tracking.courrier.SaudiPost;
import br.com.callanix.trackpack.tracking.courrier.SelektVracht;
import br.com.callanix.trackpack.tracking.courrier.SerbiaPost;
import br.com.callanix.trackpack.tracking.courrier.Seur;
import br.com.callanix.trackpack.tracking.courrier.SingaporePostRA;
import br.com.callanix.trackpack.tracking.courrier.SingaporeSpeedpost;
import br.com.callanix.trackpack.tracking.courrier.SkyXpress;
import br.com.callanix.trackpack.tracking.courrier.SkynetExpress;
import br.com.callanix.trackpack.tracking.courrier.Sodexi;
import br.com.callanix.trackpack.tracking.courrier.SouthAfricaEMS;
import br.com.callanix.trackpack.tracking.courrier.SouthAfricaPostDomestic;
import br.com.callanix.trackpack.tracking.courrier.SpeedServicesCouriers;
import br.com.callanix.trackpack.tracking.courrier.StartrackExpress;
import br.com.callanix.trackpack.tracking.courrier.SwissPostInternational;
import br.com.callanix.trackpack.tracking.courrier.TAMCargo;
import br.com.callanix.trackpack.tracking.courrier.TNT;
import br.com.callanix.trackpack.tracking.courrier.TPCIndia;
import br.com.callanix.trackpack.tracking.courrier.ThailandPost;
import br.com.callanix.trackpack.tracking.courrier.TikiOnLine;
import br.com.callanix.trackpack.tracking.courrier.TourlineExpress;
import br.com.callanix.trackpack.tracking.courrier.TwoGoETrace;
import br.com.callanix.trackpack.tracking.courrier.UPS;
import br.com.callanix.trackpack.tracking.courrier.USPS;
import br.com.callanix.trackpack.tracking.courrier.UkrainePost;
import br.com.callanix.trackpack.tracking.courrier.XendExpress;
import br.com.callanix.trackpack.tracking.courrier.Yanwen;
import br.com.callanix.trackpack.tracking.courrier.Yebhi;
import br.com.callanix.trackpack.tracking.courrier.YodelUK;

/**
 * Fixed set of tracking providers. values() returns them in declaration order, so any search that
 * walks values() and stops at the first match will prefer the earlier of two constants with
 * identical patterns, for example ELTAGREECE over HELLENICPOST.
 */
public enum TrackingProvider {
	/**
	 * Constants built with two arguments, like this one, have no tracking-number pattern, so
	 * matches() returns false for them whatever number is passed.
	 */
	TWOGOETRACE(new TwoGoETrace(), "2GO e-Trace"),
	FOURPX(new FourPX(), "4PX"),
	A1AMAZON(new A1Amazon(), "A-1 Amazon.com Tracking"),
	ACSCOURIER(new ACSCourier(), "ACS Courier"),
	AFLWIZ(new AFLWiz(), "AFL WiZ Express"),
	AIR21(new Air21(), "Air21"),
	ANPOST(new AnPost(), "An Post"),
	ARAMEX(new Aramex(), "Aramex"),
	ASM(new ASM(), "ASM"),
	AUSTRALIANAIREXPRESS(new AustralianAirExpress(), "Australian Air Express"),
	/**
	 * Pattern shape used by most postal constants: two letters, exactly nine digits, then a fixed
	 * two-letter suffix, matched against the whole trimmed string with (?i) allowing lowercase.
	 * For example "rr123456789au" matches, while "RR12345678AU" (eight digits) does not.
	 */
	AUSTRALIAPOST(new AustraliaPost(), "Australia Post", "(?i)[A-Z]{2}\\d{9}AU"),
	AUSTRIANPOST(new AustrianPost(), "Austrian Post"),
	AZULCARGO(new AzulCargo(), "Azul Cargo"),
	BELPOSTEMS(new BelPostEMS(), "Belpost EMS"),
	BLUEDART(new BlueDart(), "Blue Dart Express"),
	BGPOST(new BulgariaPost(), "Bulgarian Post", "(?i)[A-Z]{2}\\d{9}BG"),
	BPOST(new BPost(), "Belgian Post"),
	BRTIT(new BRTIT(), "Bartolini/BRT Corriere Espresso"),
	CANADAPOST(new CanadaPost(), "Canada Post", "(?i)[A-Z]{2}\\d{9}CA"),
	/**
	 * China EMS and China Post share the CN suffix and are split on the first character. This
	 * pattern needs an E first, so "EA123456789CN" matches here.
	 */
	CHINAEMS(new EMSChina(), "China EMS", "(?i)E[A-Z]\\d{9}CN"),
	/**
	 * The first character here is [^E], which accepts any single character other than E, not only
	 * letters. So "EA123456789CN" matches only CHINAEMS, while "RA123456789CN" and even
	 * "1A123456789CN" match this constant.
	 */
	CHINAPOST(new ChinaPost(), "China Post", "(?i)[^E][A-Z]\\d{9}CN"),
	CHUNGHWAPOST(new ChunghwaPost(), "Chunghwa Post - EMS & Letters", "(?i)[A-Z]{2}\\d{9}TW"),
	CHRONOPOST(new ChronoPost(), "Chronopost"),
	CHRONOPOSTPORTUGAL(new ChronoPostPortugal(), "Chronopost Portugal"),
	CITYLINKUK(new CityLinkUK(), "City Link UK"),
	CITYLINKEXPRESS(new CityLinkExpress(), "City-Link Express"),
	COLLECTPLUS(new CollectPlus(), "Collect+"),
	/**
	 * Same letters-digits-suffix shape with suffix BR. For example "AB123456789BR" is 13
	 * characters and matches.
	 */
	CORREIOS(new Correios(), "Correios", "(?i)[A-Z]{2}\\d{9}BR"),
	CORREOARGENTINO(new CorreoArgentino(), "Correo Argentino", "(?i)[A-Z]{2}\\d{9}AR"),
	CORREOPARAGUAYO(new CorreoParaguayo(), "Correo Paraguayo", "(?i)[A-Z]{2}\\d{9}PY"),
	CORREOS(new CorreosChile(), "Correos de Chile", "(?i)[A-Z]{2}\\d{9}CL"),
	CORREOSESPANHA(new CorreosEspanha(), "Correos España", "(?i)[A-Z]{2}\\d{9}ES"),
	COURIERPOST(new CourierPost(), "CourierPost"),
	CORREOSMEXICO(new CorreosMexico(), "Correos de México", "(?i)[A-Z]{2}\\d{9}MX"),
	CROATIAPOST(new CroatiaPost(), "Croatia Post"),
	CTTPORTUGAL(new CTTPortugal(), "CTT Correios", "(?i)[A-Z]{2}\\d{9}PT"),
	CYPRUSPOST(new CyprusPost(), "Cyprus Post", "(?i)[A-Z]{2}\\d{9}CY"),
	DELHIVERY(new Delhivery(), "Delhivery"),
	DEUTSCHEPOST(new DeutschePost(), "Deutsche Post", "(?i)[A-Z]{2}\\d{9}DE"),
	DHL(new DHL(), "DHL Express"),
	DHLBRASIL(new DHLBrasil(), "DHL Express - Brasil"),
	DHLESPANHA(new DHLEspanha(), "DHL Express - España"),
	DHLFORYOU(new DHLForYou(), "DHL For You (Netherlands)"),
	DHLFRANCE(new DHLFrance(), "DHL Express - France"),
	DHLGERMANY(new DHLGermany(), "DHL Germany"),
	DHLGLOBALMAIL(new DHLGlobalMail(), "DHL Global Mail"),
	DHLSERVICEPOINT(new DHLServicePoint(), "DHL Service Point Sweden (Domestic)"),
	DICOMEXPRESS(new DicomExpress(), "Dicom Express"),
	DIRECTLOG(new DirectLog(), "DirectLog"),
	DPD(new DPD(), "DPD Germany"),
	DPDUK(new DPDUK(), "DPD UK"),
	DTDCINDIADOMESTIC(new DTDCIndiaDomestic(), "DTDC India (Domestic)"),
	DTDCINDIAINTL(new DTDCIndiaInternational(), "DTDC India (International)"),
	/**
	 * Elta Greece and HELLENICPOST below carry identical GR patterns, so any number ending in GR
	 * matches both constants.
	 */
	ELTAGREECE(new EltaGreece(), "Elta Courier Greece", "(?i)[A-Z]{2}\\d{9}GR"),
	EMIRATESPOSTEMS(new EmiratesPostEMS(), "Emirates Post EMS", "(?i)[A-Z]{2}\\d{9}AE"),
	INDONESIANPOSTEMS(new EMSIndonesianPost(), "EMS Indonesian Post", "(?i)[A-Z]{2}\\d{9}ID"),
	ENVIALIA(new Envialia(), "Envialia"),
	ESPEEDPOST(new ESpeedPost(), "EspeedPost"),
	ESTAFETAMEXICO(new EstafetaMexico(), "Estafeta Mexico"),
	FASTWAYCOURIERS(new FastwayCouriersAustralia(), "Fastway Couriers Australia"),
	FASTWAYCOURIERSIE(new FastwayCouriersIreland(), "Fastway Couriers Ireland"),
	FASTWAYCOURIERSNZ(new FastwayCouriersNewZealand(), "Fastway Couriers New Zealand"),
	/**
	 * This constant and RussianPost and SwissPostInternational are declared in mixed case.
	 * Enum.name() and valueOf() use that exact spelling, e.g. valueOf("FEDEX") throws
	 * IllegalArgumentException while valueOf("FedEx") succeeds.
	 */
	FedEx(new FedEx(), "FedEx"),
	FEDEXUK(new FedExUK(), "FedEx UK"),
	FIJIPOST(new FijiPost(), "Fiji Post"),
	FIRSTFLIGHT(new FirstFlight(), "First Flight"),
	FLIPKART(new FlipKart(), "flipkart.com"),
	FLYKING(new Flyking(), "Flyking"),
	FLYTEXPRESS(new FlytExpress(), "Flyt Express"),
	GLOBEFLIGHT(new GlobeFlight(), "Globe Flight"),
	GLSGROUP(new GLSGroup(), "GLS Group"),
	GMSEXPRESS(new GMSExpress(), "GMS Express"),
	GOLLOG(new GolLog(), "Gollog"),
	HALCOURIR(new Halcourier(), "Halcourier"),
	/**
	 * Same GR pattern as ELTAGREECE, so matches() alone cannot tell these two apart.
	 */
	HELLENICPOST(new HellenicPost(), "Hellenic Post", "(?i)[A-Z]{2}\\d{9}GR"),
	HERMES(new Hermes(), "Hermes"),
	HERMESUK(new HermesUK(), "Hermes UK"),
	HOMEDELIVERY(new HomeDeliveryNetwork(), "Home Delivery Network"),
	HONGKONGPOST(new HongKongPost(), "Hong Kong Post", "(?i)[A-Z]{2}\\d{9}HK"),
	ICCWORLD(new ICCWorld(), "ICC World"),
	INDIANCOURIER(new IndianCourier(), "Indian Courier Services (ICS)"),
	/**
	 * Domestic and international India Post share the IN pattern, so a number such as
	 * "EE123456789IN" matches both constants.
	 */
	INDIAPOST(new IndiaPost(), "India Post - Domestic", "(?i)[A-Z]{2}\\d{9}IN"),
  INDIAPOSTINTL(new IndiaPostInternational(), "India Post - International", "(?i)[A-Z]{2}\\d{9}IN"),
	INTERLINKEXPRESS(new InterlinkExpress(), "Interlink Express"),
	INTLBRIDGE(new IntlBridge(), "International Bridge"),
	IPARCEL(new IParcel(), "i-parcel"),
	ISRAELPOST(new IsraelPost(), "Israel Post", "(?i)[A-Z]{2}\\d{9}IL"),
	JADLOG(new JadLog(), "JadLog"),
	JAPANPOST(new JapanPost(), "Japan Post", "(?i)[A-Z]{2}\\d{9}JP"),
	JNE(new JNE(), "JNE Indonesia"),
	KANGAROOMALAYSIA(new Kangaroo(), "Kangaroo Malaysia"),
	KIALAFRANCE(new KialaFrance(), "Kiala France"),
	KOREAPOST(new KoreaPost(), "Korea Post EMS", "(?i)[A-Z]{2}\\d{9}KR"),
	KURONEKOYAMATO(new KuronekoYamato(), "Kuroneko Yamato"),
	LAPOSTECOURRIERSUIVI(new LaPosteCourrierSuivi(), "La Poste Courrier Suivi"),
	LASERSHIP(new LaserShip(), "LaserShip"),
	LATVIJASPASTS(new LatvijasPasts(), "Latvijas Pasts"),
	LBCEXPRESS(new LBCExpress(), "LBC Express"),
	LIETUVOSPASTAS(new LietuvosPastas(), "Lietuvos Paštas"),
	MRW(new MRW(), "MRW"),
	MULTIPACK(new MultiPack(), "MultiPack"),
	NACEX(new Nacex(), "Nacex"),
	NEWZEALANDCOURIERS(new NewZealandCouriers(), "New Zealand Couriers"),
	NEWZEALANDPOST(new NewZealandPost(), "New Zealand Post", "(?i)[A-Z]{2}\\d{9}NZ"),
	ONTRAC(new OnTrac(), "OnTrac"),
	OVERNIGHTEXPRESS(new OverniteExpress(), "Overnite Express"),
	PARCEL2GO(new Parcel2Go(), "Parcel2Go"),
	/**
	 * Parcel Force and ROYALMAIL use the same GB pattern, so a GB-suffixed number matches both.
	 */
	PARCELFORCE(new ParcelForce(), "Parcel Force", "(?i)[A-Z]{2}\\d{9}GB"),
	POLAREXPRESS(new PolarExpress(), "Polar Express"),
	/**
	 * PosLaju and POS Malaysia share the MY pattern and cannot be separated by matches().
	 */
	POSLAJU(new POSLaju(), "PosLaju", "(?i)[A-Z]{2}\\d{9}MY"),
	POSMALAYSIA(new POSMalaysia(), "POS Malaysia", "(?i)[A-Z]{2}\\d{9}MY"),
	POSTCLUBUSA(new PostClubUSA(), "PostclubUSA"),
	POSTAROMANA(new PostaRomana(), "Posta Romana", "(?i)[A-Z]{2}\\d{9}RO"),
	POSTEITALIANERACCOMANDATA(new PosteItalianeRaccomandata(), "Poste Italiane Raccomandata", "(?i)[A-Z]{2}\\d{9}IT"),
	POSTENSE(new PostenSE(), "Posten.se (Sverige)", "(?i)[A-Z]{2}\\d{9}SE"),
	POSTENNORWAY(new PostenNorway(), "Posten Norway", "(?i)[A-Z]{2}\\d{9}NO"),
	POSTNL(new PostNL(), "PostNL"),
	POSTNLINTL(new PostNLIntl(), "PostNL International"),
	/**
	 * The prefix is an alternation: either two letters or two digits, followed by nine digits and
	 * DK. Both "RR123456789DK" and "12123456789DK" match. "1R123456789DK" does not, because one
	 * digit and one letter fits neither branch.
	 */
	DANMARKPOST(new DanmarkPost(), "Post Danmark", "(?i)([A-Z]{2}|\\d\\d)\\d{9}DK"),
	PRESTIGE(new Prestige(), "Prestige Delivery Systems"),
	PTT(new PTT(), "PTT Turkey", "(?i)[A-Z]{2}\\d{9}TR"),
	PUROLATOR(new Purolator(), "Purolator"),
	/**
	 * Identical pattern to PARCELFORCE; a search over values() reaches PARCELFORCE first.
	 */
	ROYALMAIL(new RoyalMail(), "Royal Mail", "(?i)[A-Z]{2}\\d{9}GB"),
	SELEKTVRACHT(new SelektVracht(), "Selekt Vracht"),
	SERBIAPOST(new SerbiaPost(), "Serbia Post (Pošta)"),
	SEUR(new Seur(), "Seur (Spain & Portugal)"),
	/**
	 * Both Singapore Post constants use the SG pattern, so an SG-suffixed number matches either
	 * one.
	 */
	SINGPOSTRA(new SingaporePostRA(), "Singapore Post - Articles", "(?i)[A-Z]{2}\\d{9}SG"),
	SINGPOSTSPEEDPOST(new SingaporeSpeedpost(), "Singapore Post - Speedpost", "(?i)[A-Z]{2}\\d{9}SG"),
	SKYNETWORLDWIDE(new SkynetExpress(), "SkyNet Worldwide Express"),
	SKYXPRESS(new SkyXpress(), "SkyXpress"),
	STARTRACKEXPRESS(new StartrackExpress(), "Star Track Express"),
	RussianPost(new RussianPost(), "Russian Post", "(?i)[A-Z]{2}\\d{9}RU"),
	SAGAWAEXPRESS(new SagawaExpress(), "Sagawa Express"),
	SAIA(new Saia(), "Saia"),
	SAUDIPOST(new SaudiPost(), "Saudi Post", "(?i)[A-Z]{2}\\d{9}SA"),
	SODEXI(new Sodexi(), "Sodexi"),
	/**
	 * Both South Africa constants carry the ZA pattern and match the same numbers.
	 */
	SOUTHAFRICADOMESTIC(new SouthAfricaPostDomestic(), "South Africa Domestic", "(?i)[A-Z]{2}\\d{9}ZA"),
	SOUTHAFRICAEMS(new SouthAfricaEMS(), "South Africa EMS", "(?i)[A-Z]{2}\\d{9}ZA"),
	SPEEDSERVICESCOURIERS(new SpeedServicesCouriers(), "Speed Services Couriers"),
  SwissPostInternational(new SwissPostInternational(), "Swiss Post", "(?i)[A-Z]{2}\\d{9}CH"),
	TAMCARGO(new TAMCargo(), "TAM Cargo"),
	THAIPOST(new ThailandPost(), "Thailand Post", "(?i)[A-Z]{2}\\d{9}TH"),
	TIKI(new TikiOnLine(), "TiKi"),
	TNT(new TNT(), "TNT Express"),
	TOURLINE(new TourlineExpress(), "Tourline Express"),
	TPCINDIA(new TPCIndia(), "The Professional Couriers India"),
	UKRAINEPOST(new UkrainePost(), "Ukrposhta (Ukraine Post)", "(?i)[A-Z]{2}\\d{9}UA"),
	/**
	 * The UPS pattern differs from the postal ones. It is the literal prefix 1Z followed by
	 * exactly 16 letters or digits, 18 characters in total, with no country suffix. With (?i),
	 * "1z999aa10123456784" matches; anything shorter or longer does not.
	 */
	UPS(new UPS(), "UPS & UPS Mail Innovations", "(?i)1Z[A-Z0-9]{16}"),
	USPS(new USPS(), "USPS", "(?i)[A-Z]{2}\\d{9}US"),
	XENDEXPRESS(new XendExpress(), "Xend Express"),
	YEBHI(new Yebhi(), "Yebhi.com (AWB only)"),
	YODELUK(new YodelUK(), "Yodel UK (by Parcel Number)"),
	/**
	 * The semicolon closes the constant list; the fields and constructors below are shared by
	 * every constant.
	 */
	YANWEN(new Yanwen(), "Yanwen China");

	/**
	 * Backend created in the constant's initialiser. getService() hands out this same object to
	 * every caller.
	 */
	private TrackingService service;
	/**
	 * Human-readable label. It is separate from Enum.name(), which returns the constant
	 * identifier.
	 */
	private String name;
	/**
	 * Stays null for constants built with the two-argument constructor. matches() relies on that
	 * null to return false.
	 */
	private String regexp; //this is for tracking number, not for website

	/**
	 * Used by constants with no known number format. regexp is not assigned here, so it keeps its
	 * default null.
	 */
	TrackingProvider(TrackingService service, String name) {
		this.service = service;
		this.name = name;
	}

	/**
	 * Used by constants that can recognise their own tracking numbers. The pattern is stored as a
	 * string and handed to String.matches on each call.
	 */
	TrackingProvider(TrackingService service, String name, String regexp) {
		this.service = service;
		this.name = name;
		this.regexp = regexp;
	}

	/**
	 * Returns the display label, e.g. "Correos España", whereas name() on the same constant
	 * returns "CORREOSESPANHA".
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the shared service instance stored for this constant.
	 */
	public TrackingService getService() {
		return service;
	}

	/**
	 * Tells whether the trimmed number fits this provider's pattern. The regexp null check comes
	 * first and short-circuits, so pattern-less providers return false without touching the
	 * argument, even when it is null. For providers with a pattern, a null number throws
	 * NullPointerException from trim(). String.matches anchors the whole string, so "
	 * ab123456789br " becomes "ab123456789br" after trimming and matches CORREIOS.
	 * "XAB123456789BR" fails because of the extra leading character.
	 */
	public boolean matches(String trackingNumber) {
		return regexp != null && trackingNumber.trim().matches(regexp);
	}
}
